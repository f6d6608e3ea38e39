/*
 * Enumerates four table-apply kinds as plain constants with no attached data.
 */
package valtaren.zungjunggame.render.table

enum class TableApplyKind {
    None,
    Reset,
    Restored,
    WallHandoff,
}
