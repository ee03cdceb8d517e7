/*
 * A camera settings screen whose view model drives it through Event callbacks. onCreate creates
 * the view model with this activity as both lifecycle owner and context, and sets up the
 * preference list. It then calls initialize(this), after which the view model submits preferences
 * and requests loading, messages, disconnects and exit. Both back paths go through
 * viewModel.exit(), and the activity finishes only in onExitSettings.
 */
package com.renvofen.llcase.ui.camera.settings

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.camera.CameraActivity
import com.renvofen.llcase.ui.camera.settings.preferences.HeaderView
import com.renvofen.llcase.ui.camera.settings.preferences.NormalPreferenceView
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceAdapter
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.PreferenceViewBuilder
import m.mifan.acase.core.preferences.setupPreferences

class CameraSettingsActivity : CameraActivity(), CameraSettingsViewModel.Event {

    private lateinit var viewModel: CameraSettingsViewModel
    private lateinit var adapter: PreferenceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The constructor is looked up by reflection with the exact parameter types
        // (LifecycleOwner, Context). If no such constructor exists, getConstructor throws
        // NoSuchMethodException.
        viewModel =
            CameraSettingsViewModel::class.java.getConstructor(LifecycleOwner::class.java,Context::class.java).newInstance(this,this)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        // 335845953 maps to HeaderView. Every other uiType gets a NormalPreferenceView that holds
        // this activity.
        val builder = object : PreferenceViewBuilder(){
            override fun getItemView(context: Context, uiType: Int): PreferenceView {
                return when(uiType){
                    // header item type
                    335845953 -> {
                        HeaderView(context)
                    }
                    else ->{
                        NormalPreferenceView(context,this@CameraSettingsActivity)
                    }
                }
            }
        }
        adapter = findViewById<RecyclerView>(R.id.recyclerView).setupPreferences(
            builder,viewModel
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // This call must come after adapter is assigned. onPreferenceLoad reads the lateinit
        // adapter and would throw if the view model called it before then.
        viewModel.initialize(this)
    }

    override fun onPreferenceLoad(preferences:List<Preference>) {
        adapter.submitList(preferences)
    }

    /**
     * The success flag is ignored, so the activity finishes in both cases.
     */
    override fun onExitSettings(success: Boolean) {
        finish()
    }

    override fun onShowLoading(work: Boolean) {
        showLoadingDialog(work)
    }

    /**
     * msg is a string resource id, which selects Snackbar's resource-id overload.
     */
    override fun onShowMessage(msg: Int) {
        Snackbar.make(findViewById<FrameLayout>(R.id.contentView),msg,Snackbar.LENGTH_SHORT).show()
    }

    override fun onCaseDeviceDisconnect() {
        callCaseDisconnect()

    }

    /**
     * super is not called, so system back does not finish the activity by itself. The view model
     * decides through onExitSettings.
     */
    override fun onBackPressed() {
        viewModel.exit()
    }
}
