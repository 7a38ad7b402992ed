package `in`.pellavio.app

object LiveDirectoryItemKey : (Any?) -> Any? {
    /**
     * Every item, including null, maps to the same null key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
