/*
 * Album screen with photo and video tabs, each an AlbumFragment in a pager. Entering or leaving
 * selection, select all, delete and share all go to an AlbumViewModel shared at activity scope.
 * The fragment answers that model's Check events by swapping the tab bar for a selection toolbar,
 * locking the pager and notifying the host through AlbumEventDelegate. The delegate is set in
 * onAttach and cleared in onDetach.
 */
package com.renvofen.llcase.ui.home

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.tabs.TabLayout
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.home.album.AlbumFragment
import com.renvofen.llcase.ui.home.album.AlbumViewModel
import com.renvofen.llcase.ui.widget.XViewPager
import kotlin.LazyThreadSafetyMode

class PhotosFragment : BaseFragment() {
    private var albumEventDelegate: AlbumEventDelegate? = null
    /**
     * Taken from the activity's store, so every caller using the same activity shares this
     * instance; the lazy has no locking and assumes access from one thread.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    interface AlbumEventDelegate {
        fun onItemCheckableChange(enable: Boolean)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements the interface is notified; otherwise the field stays null
        // and the calls are skipped.
        if (context is AlbumEventDelegate) {
            albumEventDelegate = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to a detached activity.
        albumEventDelegate = null
    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<XViewPager>(R.id.viewPagerView).adapter =
            ViewPagerAdapter(requireContext(), childFragmentManager)
        requireView().findViewById<TabLayout>(R.id.tabLayoutView)
            .setupWithViewPager(requireView().findViewById<XViewPager>(R.id.viewPagerView))
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_local_album)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // The navigation icon leaves selection mode.
            viewModel.onCheckEvent(false)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_done_all -> {
                    // The checked state follows select-all, and the icon swaps to match: unchecked
                    // becomes checked, with the filled circle.
                    it.isChecked = !it.isChecked
                    it.setIcon(
                        if (!it.isChecked) R.drawable.ic_radio_button_unchecked_black_24dp
                        else R.drawable.ic_check_circle_black_24dp
                    )
                    // mutate gives this item its own drawable, so the black tint leaves other uses
                    // of the resource unchanged.
                    DrawableCompat.setTint(it.icon.mutate(), Color.BLACK)
                    viewModel.onSelectAll()
                }

                R.id.menu_delete -> {
                    viewModel.onDeleteEvent()
                }

                R.id.menu_share -> {
                    viewModel.onShareEvent()
                }
            }
            false
        }
        requireView().findViewById<ImageButton>(R.id.selectActionButton).setOnClickListener {
            // Resets the select-all item, so each selection session starts unmarked.
            requireView().findViewById<Toolbar>(R.id.toolbar).menu?.findItem(R.id.menu_done_all)
                ?.apply {
                    isChecked = false
                    setIcon(R.drawable.ic_radio_button_unchecked_black_24dp)
                }
            viewModel.onCheckEvent(true)
        }
        viewModel.addObserver(
            this,
            object : AlbumViewModel.ActionEvent {
                override fun onActionEvent(event: AlbumViewModel.Event) {
                    if (event is AlbumViewModel.Event.Check) {
                        checkView(event.isCheck)
                        albumEventDelegate?.onItemCheckableChange(event.isCheck)
                        // Paging is off exactly while selection is on, which keeps the user on one
                        // tab.
                        requireView().findViewById<XViewPager>(R.id.viewPagerView)
                            .scrollEnable = !event.isCheck;
                    }
                }
            })
    }

    private fun checkView(open: Boolean) {
        // Toolbar and tab bar are always opposite: open shows the toolbar and hides the tabs.
        requireView().findViewById<Toolbar>(R.id.toolbar).visibility =
            if (open) View.VISIBLE else View.GONE
        requireView().findViewById<TabLayout>(R.id.tabLayoutView).visibility =
            if (open) View.GONE else View.VISIBLE
    }

    override fun layout(): Int {
        return R.layout.frg_photos
    }

    class ViewPagerAdapter(val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        /**
         * Parallel to types, so position i uses titles[i] and types[i]; getCount reads titles, so
         * both arrays need the same length.
         */
        private val titles = intArrayOf(R.string.camera_album_photo, R.string.camera_album_video)
        // Album types: 1 = photo, 2 = video
        private val types = intArrayOf(1, 2)
        fun getPageId(position: Int): Int {
            // Returns 0 instead of throwing for positions outside types: for example, 1 gives 2
            // and 5 gives 0.
            return types.getOrNull(position) ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // For example, position 0 gives AlbumFragment.new_(1), the photo page.
            return AlbumFragment.new_(types[position])
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return context.getString(titles[position])
        }
    }
}
