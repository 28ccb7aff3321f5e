/*
 * Keeps keyed values in a forest: mList holds the root nodes, each Node holds its own children,
 * and mDataMap indexes every node by key so that lookups and removals never walk the tree.
 */
package com.selvimex

class ContentsTree<K, V> {
    var mList: MutableList<Node<K, V>> = ArrayList()
    var mDataMap: MutableMap<K, Node<K, V>> = HashMap()

    val list: MutableList<Node<K, V>>
        get() = mList

    @Throws(IllegalArgumentException::class)
    fun add(parent: Node<K, V>?, key: K, value: V): Node<K, V> {
        // Keys are unique across the whole tree, not only among siblings; a repeated key throws
        // before any list or map changes, so the index and the tree stay in step.
        if (mDataMap.containsKey(key)) {
            throw IllegalArgumentException("Key already exists")
        }
        val node: Node<K, V> = Node(parent, key, value)
        (parent?.children ?: mList).add(node)

        mDataMap[key] = node
        return node
    }

    @Throws(IllegalArgumentException::class)
    fun add(key: K, value: V): Node<K, V> {
        return add(null, key, value)
    }

    fun clear() {
        // Empties every child list bottom-up, then drops the roots and the index.
        for (node in mList) {
            clearSubtree(node)
        }
        mList.clear()
        mDataMap.clear()
    }

    private fun clearSubtree(node: Node<K, V>) {
        for (e in node.children) {
            clearSubtree(e)
        }
        node.children.clear()
    }

    operator fun get(key: K): Node<K, V>? {
        // Null means the key was never added or has since been removed.
        return if (!mDataMap.containsKey(key)) {
            null
        } else mDataMap[key]
    }

    fun getData(key: K): V? {
        return if (mDataMap.containsKey(key) && mDataMap[key] != null) {
            mDataMap[key]?.data
        } else null
    }

    fun remove(key: K) {
        // Unlinks the node from its parent's children, or from the roots when it has no parent,
        // then drops its key and each descendant's key from the index; unknown keys are ignored.
        val node = mDataMap[key]
        if (node != null) {
            (node.parent?.children ?: mList).remove(node)
            removeKeys(node)
        }
    }

    private fun removeKeys(node: Node<K, V>) {
        for (e in node.children) {
            removeKeys(e)
        }
        mDataMap.remove(node.key)
    }

    /**
     * The parent is fixed at creation, and children only grow through add.
     */
    class Node<K, V>(parent: Node<K, V>?, key: K, data: V) {
        val parent: Node<K, V>? = parent
        val children: MutableList<Node<K, V>> = ArrayList()
        val key: K = key
        val data: V = data
    }
}
