/*
 * Maps native signpost-arrow codes 0 to 6 onto arrow kinds, each carrying the drawable resource id
 * used to display it.
 */
package com.garteren.navigation.segin;

import com.garteren.navigator.app.R;

public enum SignPostArrow {

	None(R.drawable.arw_fwd_sign),
	Left(R.drawable.arw_fwd_left_sign),
	LeftBlack(R.drawable.arw_fwd_left_sign_black),
	Right(R.drawable.arw_fwd_right_sign),
	RightBlack(R.drawable.arw_fwd_right_sign_black),
	Forward(R.drawable.arw_fwd_sign),
	ForwardBlack(R.drawable.arw_fwd_sign_black);

	private int drawable;

	private SignPostArrow(int drawable) {
		this.drawable = drawable;
	}

	public int getDrawable() {
		return drawable;
	}
	
	/**
	 * Codes outside 0 to 6 fall back to None, which uses the same drawable as Forward; for
	 * example, 7 yields None.
	 */
	public static SignPostArrow fromNative(int signpostArrowNative) {
		switch(signpostArrowNative) {
			case 0 : return SignPostArrow.None;
			case 1 : return SignPostArrow.Left;
			case 2 : return SignPostArrow.LeftBlack;
			case 3 : return SignPostArrow.Right;
			case 4 : return SignPostArrow.RightBlack;
			case 5 : return SignPostArrow.Forward;
			case 6 : return SignPostArrow.ForwardBlack;
		}
		return SignPostArrow.None;
	}
}
