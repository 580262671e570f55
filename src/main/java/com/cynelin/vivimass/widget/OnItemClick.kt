/*
 * Item callbacks, each given the position of the item that was clicked or deleted.
 */
package com.cynelin.vivimass.widget

interface OnItemClick {
    fun onItemClick(position: Int)
    fun onDeleteItem(position: Int)
}
