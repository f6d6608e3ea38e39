/*
 * Lists the three kinds of quiz a tutorial quiz can take.
 */
package valtaren.zungjunggame.tutorial

enum class QuizKind { MultiChoice, TileSelect, BinAssign }
