/*
 * Shows a list of MenuModel items as rows of a RecyclerView, inflating item_menu_grid for each row
 * and filling its views from the matching model. Each bound row shows either a drawable icon or
 * emoji text, plus an optional icon background, subtitle and badge. Taps on a row are passed to
 * the callback given at construction, and the item count is the size of the list passed in.
 */
package com.dortevo.funtastic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MenuGridAdapter(
    private val menuList: List<MenuModel>,
    private val onItemClick: (MenuModel) -> Unit
) : RecyclerView.Adapter<MenuGridAdapter.MenuViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row reuses these
     * references.
     */
    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutIconWrapper: FrameLayout = itemView.findViewById(R.id.layoutIconWrapper)
        val tvMenuEmoji: TextView = itemView.findViewById(R.id.tvMenuEmoji)
        val ivMenuIcon: ImageView = itemView.findViewById(R.id.ivMenuIcon)
        val tvMenuBadge: TextView = itemView.findViewById(R.id.tvMenuBadge)
        val tvMenuTitle: TextView = itemView.findViewById(R.id.tvMenuTitle)
        val tvMenuSub: TextView = itemView.findViewById(R.id.tvMenuSub)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_grid, parent, false)
        return MenuViewHolder(view)
    }

    /**
     * Every branch sets visibility both ways because recycled holders keep the previous item's
     * state; a row that showed a badge would keep showing it if GONE were not set here.
     */
    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = menuList[position]

        // Atur set Icon Ikon Line atau Emoji sesuai konfigurasi model
        if (item.iconResId != 0) {
            // A nonzero iconResId takes priority over emoji, so a model with both set shows only
            // the drawable.
            holder.ivMenuIcon.setImageResource(item.iconResId)
            holder.ivMenuIcon.visibility = View.VISIBLE
            holder.tvMenuEmoji.visibility = View.GONE
        } else {
            holder.tvMenuEmoji.text = item.emoji
            holder.tvMenuEmoji.visibility = View.VISIBLE
            holder.ivMenuIcon.visibility = View.GONE
        }

        holder.tvMenuTitle.text = item.title

        // Atur latar selaras / background bulat ikon
        if (item.bgDrawableRes != 0) {
            holder.layoutIconWrapper.setBackgroundResource(item.bgDrawableRes)
        } else {
            // Setting null clears a background left over from the item previously bound to this
            // holder.
            holder.layoutIconWrapper.background = null
        }

        // Terapkan subtitle kustom opsional
        if (item.subTitle.isNotEmpty()) {
            holder.tvMenuSub.text = item.subTitle
            holder.tvMenuSub.visibility = View.VISIBLE
        } else {
            holder.tvMenuSub.visibility = View.GONE
        }

        // Tangani label badge opsional
        if (!item.badge.isNullOrEmpty()) {
            // Both null and empty badges fall to the else branch and hide the label.
            holder.tvMenuBadge.text = item.badge
            holder.tvMenuBadge.visibility = View.VISIBLE
        } else {
            holder.tvMenuBadge.visibility = View.GONE
        }

        // Teruskan klik item ke callback
        holder.itemView.setOnClickListener {
            // The listener captures this item, and binding the holder again replaces it with a
            // listener for the new item.
            onItemClick(item)
        }
    }

    override fun getItemCount() = menuList.size
}
