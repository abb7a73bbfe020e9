/*
 * Lets the reader pick one of three font sizes, four text colours and four backgrounds,
 * highlighting the stored choice in each option group. The choices are stored as indexes under
 * text_size, text_color and bg in the bookreader shared preferences, which loadSettings opens and
 * fills with defaults. BookReader reads the same keys and uses the indexes into the three public
 * arrays here, so array order and stored indexes must stay in step.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.xps.ColorRes;
import com.lorrazo.xps.DrawableRes;
import com.lorrazo.xps.IdRes;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringRes;
import com.lorrazo.xps.base.BaseActivity;

import java.util.Map;

/**
 * <code>BookSettingActivity</code>
 * <p>
 * 图书正文排版设置
 */
public class BookSettingActivity extends BaseActivity {
	/** 可选字号列表 */
	public static int[] textSizes = { 10, 14, 20 };
	/** 可选字体颜色列表 */
	public static int[] textColors = { ColorRes.text_black, ColorRes.text_gray,
			ColorRes.text_brown, ColorRes.text_white };
	/** 可选背景列表 */
	public static int[] backgrounds = { ColorRes.bg_white, ColorRes.bg_gray,
			DrawableRes.bg_paper, ColorRes.bg_black };
	/**
	 * Local copies of the stored indexes, read in onCreate and used to choose which option is
	 * drawn selected.
	 */
	int textSizeIndex = 1;
	int textColorIndex = 0;
	int backgroundIndex = 0;

	SharedPreferences preferences = null;

	/**
	 * One listener is attached to every option view by the highlight methods.
	 */
	View.OnClickListener optionClickListener = new OptionClickListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.book_setting);
		showNavbar();
		getNavBar().setTitle(getResources().getString(StringRes.book_setting));

		// 加载正文配色信息
		preferences = loadSettings(this);
		// loadSettings makes sure the three keys exist, so these 0 defaults apply only if a key is
		// missing.
		textSizeIndex = preferences.getInt("text_size", 0);
		textColorIndex = preferences.getInt("text_color", 0);
		backgroundIndex = preferences.getInt("bg", 0);

		View content = findViewById(IdRes.content);
		// The same four ids locate options inside each group, and the groups are found by the tags
		// size, color and bg.
		int[] optionIds = { IdRes.option_first, IdRes.option_second, IdRes.option_third,
				IdRes.option_fourth };
		View optionLayout = content.findViewWithTag("size");
		highlightTextSizes(optionLayout, optionIds, textSizeIndex);

		optionLayout = content.findViewWithTag("color");
		highlightTextColors(optionLayout, optionIds, textColorIndex);

		optionLayout = content.findViewWithTag("bg");
		highlightBackgrounds(optionLayout, optionIds, backgroundIndex);
	}

	/**
	 * 高亮显示字号信息
	 * 
	 * @param container
	 *            包含所有字号按钮的View
	 * @param optionIds
	 *            字号button的id
	 * @param index
	 *            目前可选的下标
	 */
	final void highlightTextSizes(View container, int[] optionIds, int index) {
		// Only three sizes exist, so the fourth id is not used here.
		for (int i = 0; i < 3; i++) {
			// An index outside 0 to 2 leaves every size drawn unselected.
			boolean isSelected = i == index;
			
			View optionView = container.findViewById(optionIds[i]);
			optionView.setOnClickListener(optionClickListener);
			switch (i) {
			case 0:
				optionView.setBackgroundResource(isSelected ? DrawableRes.size_small_selected : DrawableRes.size_small);
				break;
			case 1:
				optionView.setBackgroundResource(isSelected ? DrawableRes.size_medium_selected : DrawableRes.size_medium);
				break;
			default:
				optionView.setBackgroundResource(isSelected ? DrawableRes.size_large_selected : DrawableRes.size_large);
				break;
			}
		}
	}
	
	/**
	 * 高亮显示字体颜色信息
	 * 
	 * @param container
	 *            包含所有字体颜色按钮的View
	 * @param optionIds
	 *            字体颜色button的id
	 * @param index
	 *            目前可选的下标
	 */
	final void highlightTextColors(View container, int[] optionIds, int index) {
		for (int i = 0; i < 4; i++) {
			// Position i in the group pairs with textColors[i], so index 2 highlights the brown
			// option.
			boolean isSelected = index == i;
			
			View optionView = container.findViewById(optionIds[i]);
			optionView.setOnClickListener(optionClickListener);
			switch (i) {
			case 0:
				optionView.setBackgroundResource(isSelected ? DrawableRes.color_black_selected : DrawableRes.color_black);
				break;
			case 1:
				optionView.setBackgroundResource(isSelected ? DrawableRes.color_gray_selected : DrawableRes.color_gray);
				break;
			case 2:
				optionView.setBackgroundResource(isSelected ? DrawableRes.color_brown_selected : DrawableRes.color_brown);
				break;
			default:
				optionView.setBackgroundResource(isSelected ? DrawableRes.color_white_selected : DrawableRes.color_white);
				break;
			}
		}
	}

	/**
	 * 高亮显示背景信息
	 * 
	 * @param container
	 *            包含所有背景按钮的View
	 * @param optionIds
	 *            背景button的id
	 * @param index
	 *            目前可选的下标
	 */
	final void highlightBackgrounds(View container, int[] optionIds, int index) {
		for (int i = 0; i < 4; i++) {
			boolean isSelected = index == i;
			
			View optionView = container.findViewById(optionIds[i]);
			optionView.setOnClickListener(optionClickListener);
			switch (i) {
			case 0:
				optionView.setBackgroundResource(isSelected ? DrawableRes.bg_option_white_selected : DrawableRes.bg_option_white);
				break;
			case 1:
				// Option 1 reuses the gray colour swatch drawables as its background image.
				optionView.setBackgroundResource(isSelected ? DrawableRes.color_gray_selected : DrawableRes.color_gray);
				break;
			case 2:
				optionView.setBackgroundResource(isSelected ? DrawableRes.bg_option_paper_selected : DrawableRes.bg_option_paper);
				break;
			default:
				optionView.setBackgroundResource(isSelected ? DrawableRes.bg_option_black_selected : DrawableRes.bg_option_black);
				break;
			}
		}
	}
	
	public static SharedPreferences loadSettings(Context context) {
		SharedPreferences sp = context.getSharedPreferences("bookreader",
				Context.MODE_PRIVATE);
		Map<String, ?> prefs = sp.getAll();
		// With fewer than three stored entries, all three keys are rewritten to defaults: size 1,
		// colour 0, background 0. A partial store is reset, not merged, and commit writes
		// synchronously before the method returns.
		if (prefs.size() < 3) {
			// 初始化默认值
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("text_size", 1);
			editor.putInt("text_color", 0);
			editor.putInt("bg", 0);
			editor.commit();
		}
		return sp;
	}
}
