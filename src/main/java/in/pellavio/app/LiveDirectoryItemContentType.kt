package `in`.pellavio.app

object LiveDirectoryItemContentType : (Any?) -> Any? {
    /**
     * Every item, including null, maps to the same null content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
