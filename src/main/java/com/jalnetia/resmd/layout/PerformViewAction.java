/*
 * Callback that ViewListManager.forAllViews runs once for each managed ResMDView.
 */
package com.jalnetia.resmd.layout;

import com.jalnetia.resmd.ResMDView;

public interface PerformViewAction {

	public void invoke(ResMDView view);

}
