package valtaren.zungjunggame.features.tutorial

/**
 * Named tappable controls on quiz coaches (registered with [QuizControlHit]).
 */
enum class QuizControlKind {
    Option,

    /** Route-to-bin row; id = bin id. */
    Bin,

    Confirm,
    Next,
    TryAgain,
    Back,
}
