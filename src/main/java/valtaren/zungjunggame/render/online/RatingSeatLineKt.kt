/*
 * Declares only an empty class with no members or state.
 */
package valtaren.zungjunggame.render.online

class RatingSeatLineKt
