package valtaren.zungjunggame.engine

/**
 * Kind tag for a legal choice.
 */
enum class ChoiceKind {
    /**
     * Pass is the default kind for Choice(), and so for every empty ChoiceList slot.
     */
    Pass,
    Discard,
    Hu,
    Chow,
    Pung,
    Kong,
    PromoteKong,
    ConcealedKong,
    Keep,
}
