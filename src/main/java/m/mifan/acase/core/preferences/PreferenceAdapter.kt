package m.mifan.acase.core.preferences

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Gives the row view for a preference's item type. */
abstract class PreferenceViewBuilder {
    abstract fun getItemView(context: Context, uiType: Int): PreferenceView
}

class PreferenceAdapter(
    private val builder: PreferenceViewBuilder,
    private val changeEvent: Preference.PreferenceChangeEvent
) : RecyclerView.Adapter<PreferenceAdapter.Holder>() {

    class Holder(val preferenceView: PreferenceView) : RecyclerView.ViewHolder(preferenceView.getView())

    private val items = mutableListOf<Preference>()

    fun submitList(list: List<Preference>) {
        list.forEach { it.changeEvent = changeEvent }
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = items[position].itemType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = builder.getItemView(parent.context, viewType)
        view.getView().layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return Holder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.preferenceView.updatePreference(items[position])
    }
}

fun RecyclerView.setupPreferences(
    builder: PreferenceViewBuilder,
    changeEvent: Preference.PreferenceChangeEvent
): PreferenceAdapter {
    layoutManager = LinearLayoutManager(context)
    return PreferenceAdapter(builder, changeEvent).also { adapter = it }
}
