/*
 * Exposes one dimension resource id as a constant for code outside the resource package.
 */
package app;

import cn.dalbenor.ala.R;

public abstract class DimenRes {

    public static final int dimenResId = R.dimen.activity_horizontal_margin;
}
