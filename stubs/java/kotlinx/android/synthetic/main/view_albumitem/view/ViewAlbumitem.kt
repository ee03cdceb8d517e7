// Stand-in for what the Kotlin Android Extensions plugin (not available under Maven) generates:
// the view accessors the view_albumitem synthetic import resolves to.
package kotlinx.android.synthetic.main.view_albumitem.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.renvofen.llcase.R

val View.coverView: ImageView get() = findViewById(R.id.coverView)
val View.checkboxView: CheckBox get() = findViewById(R.id.checkboxView)
val View.sizeView: TextView get() = findViewById(R.id.sizeView)
val View.downloadDoneView: View get() = findViewById(R.id.downloadDoneView)
