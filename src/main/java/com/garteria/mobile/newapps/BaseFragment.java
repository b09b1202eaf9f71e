/*
 * Gives the app's fragments a shared header: subclasses store a title and a right button, and
 * onStart writes them into the btn_back, tv_title and btn_right views each time the fragment
 * starts. The back slot either pops the fragment or opens the drawer, so the host must be an
 * AppMainTabActivity.
 */
package com.garteria.mobile.newapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

	protected AppMainTabActivity mActivity;

	/**
	 * Set to the simple name of the runtime class, so each subclass gets its own name without
	 * assigning it.
	 */
	protected String TAG = null;
	private String mTitle = null;
	private SpannableString mSpannableTitle = null;
	/**
	 * -1 means no icon; the button is shown only when this and the listener are both set.
	 */
	private int mRightButtonResource = -1;
	private View.OnClickListener mRightButtonListener = null;
	private boolean mRightButtonSelect = false;
	
	public BaseFragment() {
		TAG = getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// An exception from the cast is ignored, which leaves mActivity null.
			mActivity = (AppMainTabActivity)getActivity();
		}
		catch (Exception e) {
		}
	}

	protected void setTitle(SpannableString title) {
		mSpannableTitle = title;
	}
	
	protected void setTitle(String title) {
		mTitle = title;
	}

	protected void showRightButton() {
		ImageButton btn_right = (ImageButton) getView().findViewById(R.id.btn_right);
		btn_right.setSelected(false);
		btn_right.setVisibility(View.VISIBLE);
	}
	
	protected void removeRightButton() {
		ImageButton btn_right = (ImageButton) getView().findViewById(R.id.btn_right);
		btn_right.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stores the icon and listener so onStart applies them again, and also updates the button now.
	 * Call setRightButtonSelect first if the selected state should show at once; this needs the
	 * fragment view to exist.
	 */
	protected void setRightButton(int resId, View.OnClickListener listener) {
		mRightButtonResource = resId;
		mRightButtonListener = listener;
		
		ImageButton btn_right = (ImageButton) getView().findViewById(R.id.btn_right);
		if (btn_right != null) {
			if (mRightButtonResource != -1 && mRightButtonListener != null) {
				btn_right.setImageResource(mRightButtonResource);
				btn_right.setOnClickListener(mRightButtonListener);
				btn_right.setSelected(mRightButtonSelect);
				btn_right.setVisibility(View.VISIBLE);
			}
			else {
				btn_right.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected void setRightButtonSelect(boolean selected) {
		mRightButtonSelect = selected;
	}

	@Override
	public void onStart() {
		super.onStart();

		ImageButton btn_back = (ImageButton) getView().findViewById(R.id.btn_back);
		if (btn_back != null) {
			// When the host reports more than one current fragment, the slot becomes a back arrow;
			// with one, it becomes the menu icon.
			if (mActivity.getCurrentFragmentCount() > 1) {
				btn_back.setImageResource(R.drawable.btn_nav_back);
				btn_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hide_keyboard();
						mActivity.popFragments();
					}
				});
			}
			else {
				// The analytics key is picked once here, at start, and captured by the click
				// listener, so a change in is_closing shows only after the next onStart.
				String key = Helper.Member.is_closing(getActivity()) ? "Menu_RAHouse" : "Menu_PS";
				btn_back.setImageResource(R.drawable.btn_nav_menu);
				btn_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.Config.firebase_logger(getActivity(), key, "Hmb");
						mActivity.openDrawer();
					}
				});
			}
		}

		TextView tv_title = (TextView) getView().findViewById(R.id.tv_title);
		if (tv_title != null) {
			// mTitle wins when both are set; with neither, tv_title keeps whatever visibility the
			// layout gave it.
			if (mTitle != null || mSpannableTitle != null) {
				if (mTitle != null) {
					tv_title.setText(mTitle);
					tv_title.setVisibility(View.VISIBLE);
				}
				else if (mSpannableTitle != null) {
					tv_title.setText(mSpannableTitle);
					tv_title.setVisibility(View.VISIBLE);
				}
				else {
					tv_title.setVisibility(View.INVISIBLE);
				}
			}
		}

		ImageButton btn_right = (ImageButton) getView().findViewById(R.id.btn_right);
		if (btn_right != null) {
			if (mRightButtonResource != -1 && mRightButtonListener != null) {
				btn_right.setImageResource(mRightButtonResource);
				btn_right.setOnClickListener(mRightButtonListener);
				btn_right.setSelected(mRightButtonSelect);
				btn_right.setVisibility(View.VISIBLE);
			}
			else {
				btn_right.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onBackPressed() {
	}

	private void hide_keyboard() {
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only while the input method is taking text, using the focused view's
		// window token.
		if (imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
		}
	}
}
