/*
 * Lets a fragment ask its host to show another BaseFragment with arguments.
 */
package com.belvibex.coisas;

import android.os.Bundle;

public interface FragmentCallback {
	public void callFragment(BaseFragment fragment, Bundle args, boolean fromMainMenu);
}
