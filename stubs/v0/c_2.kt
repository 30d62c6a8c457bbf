// Stand-in for an outside library's pooled object (ObjectPool.release): a plain type.
package v0

class c_2
