package app.pool

/**
 * A simple object pool that holds a maximum number of elements.
 */
@Suppress("UNCHECKED_CAST")
open class ObjectPool<T : Any> {
    // 0: pool created with an explicit maximum size, 1: pool with 256 slots
    val mode: Int
    val items: Array<Any?>
    var size = 0

    /**
     * Creates a new pool that can hold a maximum of [maxSize] elements.
     *
     * @param maxSize The maximum number of elements to store.
     */
    constructor(maxSize: Int) {
        mode = 0
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
    }

    constructor() {
        mode = 1
        items = arrayOfNulls(256)
    }

    /**
     * Pops the most recently released item (LIFO) and returns null when the pool is empty.
     */
    fun acquire(): T? {
        return when (mode) {
            0 -> if (size > 0) {
                val index = size - 1
                val instance = items[index] as T
                // Clearing the slot drops the pool's own reference to the handed-out object.
                items[index] = null
                size--
                instance
            } else null
            else -> if (size > 0) {
                val index = size - 1
                val instance = items[index] as T?
                items[index] = null
                size = index
                instance
            } else null
        }
    }

    /**
     * When the pool is full the instance is dropped silently, and duplicates are not checked here.
     */
    fun release(instance: v0.c_2) {
        if (size < items.size) {
            items[size++] = instance
        }
    }

    /**
     * Adds [instance] to the pool if there is room for it.
     *
     * @return whether the instance was added.
     * @throws IllegalStateException if the item is already in the pool.
     */
    fun releaseIfAbsent(instance: Any): Boolean {
        // Identity scan over the filled slots, O(size) on every call.
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        // A full pool returns false rather than throwing.
        return if (size < items.size) {
            items[size++] = instance
            true
        } else false
    }
}
