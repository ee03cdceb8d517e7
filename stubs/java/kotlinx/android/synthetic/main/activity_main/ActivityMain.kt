// Stand-in for what the Kotlin Android Extensions plugin (not available under Maven) generates:
// the view accessors the activity_main synthetic import resolves to.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.llcase.R

val Activity.bottomNavView: BottomNavigationView get() = findViewById(R.id.bottomNavView)
