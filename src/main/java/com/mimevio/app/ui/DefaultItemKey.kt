package com.mimevio.app.ui

/** Default per-item value for the history list: null for every item. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * The value is ignored, so every item gets the same null.
     */
    override fun invoke(value: Any?): Any? = null
}
