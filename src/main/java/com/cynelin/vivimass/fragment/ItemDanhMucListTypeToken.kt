/*
 * Gson type token for deserializing a list of nullable ItemDanhMuc entries.
 */
package com.cynelin.vivimass.fragment

import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.model.ItemDanhMuc

internal class ItemDanhMucListTypeToken : TypeToken<List<ItemDanhMuc?>?>()
