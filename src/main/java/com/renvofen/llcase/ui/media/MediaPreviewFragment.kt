/*
 * Shows media items from a DataSourceDelegate in a swipeable pager, with a toolbar that titles
 * each page by its file name and offers share and delete actions. The delegate must be set before
 * onViewInit runs, because view setup reads the item list and the starting index from it. The
 * fragment and the pager adapter hold the same mutable list, so a delete removes the item from
 * that list and then calls notifyDataSetChanged to refresh the pager. Subclasses can add menu
 * items, react to item clicks, or suppress the title.
 */
package com.renvofen.llcase.ui.media

import android.os.Build
import android.view.Menu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.viewpager.widget.ViewPager
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.home.album.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open  class MediaPreviewFragment : BaseFragment(){
    /**
     * Must be set through setDataSourceDelegate before the view is built, or reading it in
     * onViewInit throws UninitializedPropertyAccessException.
     */
    private lateinit var dataSourceDelegate : DataSourceDelegate

    /**
     * When true, updatePageTitle returns at once, so the toolbar title is never set.
     */
    protected open var hideTitle: Boolean = false
    /**
     * Read only in onViewInit, so hideMenu must be called before the view is built to have any
     * effect.
     */
    private var hideMenu: Boolean = false
    fun setDataSourceDelegate(delegate: DataSourceDelegate){
        this.dataSourceDelegate = delegate
    }
    private lateinit var adapter :MediaPreviewPagerAdapter

    private lateinit var list : MutableList<PreviewItem>

    override fun onViewInit() {
        super.onViewInit()
        // The cast needs the delegate's list to be a MutableList at runtime, or it throws
        // ClassCastException. The cast does not copy, so deletes here change the delegate's list
        // too.
        list = dataSourceDelegate.getMediaList() as MutableList<PreviewItem>
        adapter = MediaPreviewPagerAdapter(list){}
        requireView().findViewById<ViewPager>(R.id.viewPagerView).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Page selection is the only scroll event used; it keeps the title in step with the
            // visible item.
            override fun onPageSelected(position: Int) {
                updatePageTitle(position)
            }
        })

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album)
        if (hideMenu){
            // Hides the menu items in group 0, the default group for items declared without one.
            requireView().findViewById<Toolbar>(R.id.toolbar).menu.setGroupVisible(0,false)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // Back navigation reports through onEmpty, the same call made when the last item is
        // deleted.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dataSourceDelegate.onEmpty() }
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.apply {
            // Runs after inflation and after the hideMenu check, so items a subclass adds here are
            // not hidden by it.
            onMenuCreate(this)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when(it.itemId){
                R.id.menu_share -> {
                    onMediaShare()
                }
                R.id.menu_delete -> {
                    // Delete first asks for confirmation, and onDelete runs only when OK is
                    // tapped.
                    val str = requireContext().getString(R.string.delete_file_tips)
                    AlertDialog.Builder(requireContext())
                        .setMessage(str)
                        .setNegativeButton(android.R.string.cancel,null)
                        .setPositiveButton(android.R.string.ok){ _, _ ->
                          onDelete()
                        }
                        .show()
                }
            }
            // Every clicked id reaches this hook, share and delete included, after the built-in
            // handling. Returning false marks the click as not consumed.
            onMenuItemClick(it.itemId)
            false
        }
        requireView().findViewById<ViewPager>(R.id.viewPagerView).setCurrentItem(dataSourceDelegate.getCurrentIndex())
        // Sets the title directly because the pager sends no page-selected callback when the start
        // index is already the current page, for example 0.
        updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
    }
    protected open fun onMenuCreate(menu:Menu){}
    protected open fun onMenuItemClick(itemId : Int){}
    override fun layout(): Int = R.layout.frg_media_preview
    protected val currentItem : Int
        get() = requireView().findViewById<ViewPager?>(R.id.viewPagerView)?.currentItem ?: -1
    fun hideMenu(){
        hideMenu = true
    }
    internal fun onMediaShare(){
        if (list.isEmpty()) return
        val uri = MediaStorage.getUri(requireContext(),list[requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem].previewUrl)
        val t = if (list[requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem].isPreviewVideo) "video/*" else "image/*"
        val intentBuilder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(t)
            .setStream(uri)
        startActivity(intentBuilder.intent)
    }
    internal fun onDelete(){
        if (list.isNotEmpty()) {
            // The url and uri are read now, before the confirmation's delete branch and its
            // suspended call.
            val url =list[requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem].previewUrl
            val uri = list[requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem].previewUri
            // Below API 30 the delete runs synchronously by url. The item at the current position
            // is then removed from the list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                dataSourceDelegate.deleteMedia(url)
                list.removeAt(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                adapter.notifyDataSetChanged()
                // Deleting the last item hands control to onEmpty. Otherwise the title is
                // refreshed for the page now at the current position.
                if (list.isEmpty()) {
                    dataSourceDelegate.onEmpty()
                }else{
                    updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                }
            } else {
                // From API 30 on, deletion goes through the uri and is suspended
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {

                        // With no uri, the block returns before deleting, so the list and pager
                        // stay unchanged. The delete call suspends on the main thread, so the list
                        // and adapter below are only touched on Main, and only while the view
                        // still exists.
                        val result = dataSourceDelegate.deleteMedia2(url, uri ?: return@withContext);
                        if (result && view != null) {
                            list.removeAt(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                            adapter.notifyDataSetChanged()
                            if (list.isEmpty()) {
                                dataSourceDelegate.onEmpty()
                            }else{
                                updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * position must be a valid index into list. The title is the file name that getFileName
     * derives from that item's previewUrl.
     */
    internal fun updatePageTitle(position: Int){
        if (hideTitle) {
            return
        }
        if (list.isEmpty()){
            requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
        }else{
            requireView().findViewById<Toolbar>(R.id.toolbar).title = MediaStorage.run { list[position].previewUrl.getFileName() }
        }
    }
}
