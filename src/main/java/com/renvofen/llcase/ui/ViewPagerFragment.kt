/*
 * Calls onViewInit once, when the fragment has a view and is visible, whichever of onViewCreated
 * or setUserVisibleHint comes last. Later visible hints call onViewStart.
 */
package com.renvofen.llcase.ui

import android.os.Bundle
import android.view.View

abstract class ViewPagerFragment : BaseFragment() {

    protected open var isVisibleToUser = false
    protected open var firstInit = true

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser

        callViewInit()

        // On the hint that triggers init, firstInit is already false here, so onViewStart also
        // runs right after onViewInit.
        if (!firstInit && isVisibleToUser) {
            onViewStart()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callViewInit()
    }

    private fun callViewInit() {
        if (view != null && firstInit && isVisibleToUser) {
            firstInit = false
            onViewInit()
        }
    }

    open fun onViewStart() {

    }

}
