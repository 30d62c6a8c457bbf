// Stand-in for an outside library's lock object (CallbackDispatcher mode 8).
package x3

class e_2
