// Stand-in for what the Kotlin Android Extensions plugin (not available under Maven) generates:
// the view accessors the view_album_item_text synthetic import resolves to.
package kotlinx.android.synthetic.main.view_album_item_text.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.renvofen.llcase.R

val View.viewHeader: TextView get() = findViewById(R.id.viewHeader)
val View.viewItemAction: View get() = findViewById(R.id.viewItemAction)
val View.viewMark: View get() = findViewById(R.id.viewMark)
val View.viewTextName: TextView get() = findViewById(R.id.viewTextName)
val View.viewTextSize: TextView get() = findViewById(R.id.viewTextSize)
val View.viewDownloadDone: View get() = findViewById(R.id.viewDownloadDone)
val View.viewCheckbox: CheckBox get() = findViewById(R.id.viewCheckbox)
