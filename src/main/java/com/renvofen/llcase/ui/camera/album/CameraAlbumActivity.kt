/*
 * Hosts an album screen that shows tabbed pages in a swipeable pager, turns user actions into
 * AlbumViewModel calls, and draws the view model's events back onto the views. The view model is
 * created first in onCreate, and the listeners and observers set up after it call into it.
 * Selection mode swaps the tab strip for a second action toolbar and locks swiping; delete and
 * download go to the id of the page on screen. Download events drive a progress dialog that is
 * built lazily. Exit and disconnect events end the screen.
 */
package com.renvofen.llcase.ui.camera.album

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.camera.CameraActivity
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.Action
import com.renvofen.llcase.ui.camera.album.AlbumViewModel.DownloadEvent
import com.renvofen.llcase.ui.widget.XViewPager
import kotlin.LazyThreadSafetyMode

class CameraAlbumActivity : CameraActivity() {

    private lateinit var viewModel: AlbumViewModel

    /**
     * The dialog is built on first use, normally the first Start event. It is only touched from
     * click callbacks and LiveData observers on the main thread, so no locking is needed.
     */
    private val downloadDialog: ProgressDialog by lazy(LazyThreadSafetyMode.NONE) {
        ProgressDialog(this).apply {
            setCancelable(false)
            setMessage("download")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Pressing this button also dismisses the dialog, so the dismiss listener's
            // cancelDownload runs right after downloadCancelCurrent.
            setButton(getString(android.R.string.cancel)) { _, _ ->
                viewModel.downloadCancelCurrent()
            }
            // Runs on every dismissal, including the one triggered by a Complete event.
            setOnDismissListener {
                viewModel.cancelDownload()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)

        // the view model is built reflectively through its (LifecycleOwner, Context) constructor
        viewModel = AlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, this)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<Toolbar>(R.id.actionToolbar).run {
            inflateMenu(R.menu.menu_camera_album)
            setNavigationOnClickListener {
                // Hides the action toolbar at once, without waiting for the view model's
                // SelectView event.
                this@CameraAlbumActivity.findViewById<Toolbar>(R.id.actionToolbar).run { visibility = View.GONE }
                viewModel.onCloseSelectViewAction()
            }
        }

        val pagerAdapter = AlbumViewPagerAdapter(this, supportFragmentManager, viewModel)
        findViewById<Toolbar>(R.id.actionToolbar).run {
            setOnMenuItemClickListener {
                // The page id is read at click time, so delete and download act on the tab
                // currently shown.
                val pageId = pagerAdapter.getPageId(this@CameraAlbumActivity.findViewById<XViewPager>(R.id.viewPagerView).currentItem)

                when(it.itemId) {
                    R.id.menu_delete -> viewModel.onDeleteAction(pageId)
                    R.id.menu_done_all -> {
                        // Flips the checked state and swaps the icon. The tint goes on a mutated
                        // copy of the drawable so the white colour does not leak into other users
                        // of that resource. onSelectAll is called whichever way the toggle went.
                        it.isChecked = !it.isChecked
                        it.setIcon(when {
                            !it.isChecked -> R.drawable.ic_radio_button_unchecked_black_24dp
                            else -> R.drawable.ic_check_circle_black_24dp
                        })
                        DrawableCompat.setTint(it.icon.mutate(), Color.WHITE)
                        viewModel.onSelectAll()
                    }
                    R.id.menu_download -> viewModel.onDownloadAction(pageId)
                }
                // Returning true marks every item as handled, including ids not matched above.
                true
            }
        }
        // Entering selection mode resets the select-all item to unchecked, so a checked state left
        // from an earlier selection is not shown.
        findViewById<ImageButton>(R.id.selectActionButton).setOnClickListener {
            findViewById<Toolbar>(R.id.actionToolbar).run {
                menu?.run {
                    findItem(R.id.menu_done_all)?.run {
                        isChecked = false
                        setIcon(R.drawable.ic_radio_button_unchecked_black_24dp)
                    }
                }
            }

            viewModel.onCheckEvent(true)
        }

        findViewById<TabLayout>(R.id.tabLayoutView).setupWithViewPager(findViewById<XViewPager>(R.id.viewPagerView))
        findViewById<XViewPager>(R.id.viewPagerView).run {
            // Keeps up to three pages on each side of the current one alive, so their fragments
            // are not recreated while swiping.
            offscreenPageLimit = 3
            adapter = pagerAdapter
        }

        viewModel.run {
            actionEvent.observe(this@CameraAlbumActivity, Observer<Action> { action ->
                when(action) {
                    is Action.SelectView -> {
                        // When open, the action toolbar shows, the tabs turn INVISIBLE so they
                        // still take up space, and swiping is disabled. Closing reverses all
                        // three.
                        findViewById<Toolbar>(R.id.actionToolbar).title = ""
                        findViewById<Toolbar>(R.id.actionToolbar).run { visibility = if (action.open) View.VISIBLE else View.GONE }
                        findViewById<TabLayout>(R.id.tabLayoutView).run { visibility = if (action.open) View.INVISIBLE else View.VISIBLE }
                        findViewById<XViewPager>(R.id.viewPagerView).scrollEnable = !action.open
                    }
                    else -> {}
                }
            })
            downloadEvent.observe(this@CameraAlbumActivity, Observer<DownloadEvent> { event ->
                when(event) {
                    is DownloadEvent.Start -> downloadDialog.show()
                    is DownloadEvent.Progress -> downloadDialog.progress = event.progress
                    is DownloadEvent.Complete -> downloadDialog.dismiss()
                    is DownloadEvent.Download -> downloadDialog.setMessage(event.taskCount.toString())
                }
            })
        }

        findViewById<ImageView>(R.id.switchCameraActionButton).setOnClickListener {
            viewModel.switchCamera()
        }
        // The button is shown only when isMultiCamera() returns true. This is checked once here at
        // creation.
        findViewById<ImageView>(R.id.switchCameraActionButton).visibility = if (!viewModel.isMultiCamera()) View.GONE else View.VISIBLE

        viewModel.disconnectEvent.observe(this@CameraAlbumActivity, Observer<Any?> {
            callCaseDisconnect()
        })

        // Clears the loading dialog that onBackPressed showed before calling exit(), then closes
        // the activity.
        viewModel.exitEvent.observe(this@CameraAlbumActivity, Observer {
            showLoadingDialog(false)
            finish()
        })
    }

    private fun updateTabTitle() {
        findViewById<XViewPager>(R.id.viewPagerView).adapter?.getPageTitle(findViewById<XViewPager>(R.id.viewPagerView).currentItem)
    }

    override fun onBackPressed() {
        // Back first closes selection mode, then pops any fragment back-stack entry. Otherwise it
        // starts an exit that ends the activity only when exitEvent fires.
        when {
            viewModel.selectViewIsOpen -> viewModel.onCloseSelectViewAction()
            supportFragmentManager.backStackEntryCount > 0 -> super.onBackPressed()
            else -> {
                showLoadingDialog(true)
                viewModel.exit()
            }
        }
    }
}
