package com.mimevio.app.ui

/** Default per-item content type for the history list: null for every item. */
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * The value is ignored, so every item gets the same null.
     */
    override fun invoke(value: Any?): Any? = null
}
