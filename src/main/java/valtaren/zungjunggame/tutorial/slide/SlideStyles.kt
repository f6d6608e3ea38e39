/*
 * Turns a named SlideStyle into three ordered effect lists (enter, exit, ambient) and lets a
 * SlidePresentation extend them. A presentation's style goes through compose, which calls expand
 * to pick the base lists for that style. Its own enter, exit and ambient lists are then appended
 * after the base ones. Each call builds fresh lists and keeps no state between calls. The exit
 * lists shown here all fade from 1 to 0 on a linear ease with no delay, and only FocusBeat defines
 * an ambient effect.
 */
package valtaren.zungjunggame.tutorial.slide

/**
 * [SlideStyle] 이름을 구체 [SlideEffect] 합성으로 펼친다.
 *
 * 모든 스타일은 enter/exit/ambient [SlideEffect] 리스트다.
 */
object SlideStyles {

    /**
     * Holds the result for the three phases. The order inside each list is kept as written, and
     * compose depends on that order when it appends presentation deltas. Being a data class, two
     * results with equal lists compare equal.
     */
    data class Expanded(
        val enter: List<SlideEffect>,
        val exit: List<SlideEffect>,
        val ambient: List<SlideEffect>,
    )

    /** style 이름을 effect 합성으로 펼침. */
    fun expand(style: SlideStyle): Expanded = when (style) {
        /**
         * None gives three empty lists, so composing a presentation whose style is None returns
         * exactly that presentation's own enter, exit and ambient lists, in their order.
         */
        SlideStyle.None -> Expanded(emptyList(), emptyList(), emptyList())

        // 내용 채널을 한 번에 페이드인하고, Primary는 약간 늦게 들어온다.
        SlideStyle.Standard -> Expanded(
            enter = listOf(
                SlideEffect.Fade(
                    channels = setOf(
                        SlideChannel.Title, SlideChannel.Body, SlideChannel.Diagram,
                        SlideChannel.DiagramItems, SlideChannel.Focus, SlideChannel.Callout,
                    ),
                    durationSec = 0.22f,
                ),
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Primary),
                    durationSec = 0.18f, delaySec = 0.12f,
                ),
            ),
            exit = listOf(
                SlideEffect.Fade(
                    channels = setOf(
                        SlideChannel.Title, SlideChannel.Body, SlideChannel.Diagram,
                        SlideChannel.DiagramItems, SlideChannel.Focus, SlideChannel.Callout,
                        SlideChannel.Primary,
                    ),
                    from = 1f, to = 0f, durationSec = 0.14f, delaySec = 0f,
                    ease = SlideEase.Linear,
                ),
            ),
            ambient = emptyList(),
        )

        // 본문 뒤에 Focus가 들어오고, Callout Pop과 주변 Dim이 이어진 다음 Primary가 나타난다.
        SlideStyle.FocusBeat -> Expanded(
            enter = listOf(
                SlideEffect.Fade(
                    channels = setOf(
                        SlideChannel.Body, SlideChannel.Title,
                    ),
                    durationSec = 0.18f,
                ),
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Focus),
                    durationSec = 0.2f, delaySec = 0.04f,
                ),
                SlideEffect.Pop(
                    channel = SlideChannel.Callout,
                    delaySec = 0.2f,
                ),
                SlideEffect.DimExceptFocus(
                    dimAlpha = 0.4f, delaySec = 0.22f, durationSec = 0.06f,
                ),
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Primary),
                    durationSec = 0.16f, delaySec = 0.14f,
                ),
            ),
            exit = listOf(
                SlideEffect.Fade(
                    channels = setOf(
                        SlideChannel.Title, SlideChannel.Body,
                        SlideChannel.Focus, SlideChannel.Callout, SlideChannel.Primary,
                        SlideChannel.FeltVeil,
                    ),
                    from = 1f, to = 0f, durationSec = 0.12f, delaySec = 0f,
                    ease = SlideEase.Linear,
                ),
            ),
            ambient = listOf(
                SlideEffect.Pulse(
                    channel = SlideChannel.Focus, periodSec = 1.15f, amplitude = 0.06f,
                ),
            ),
        )

        // 본문 다음 Diagram이 들어오고, 차트 아이템이 차례로 나타난 뒤 Primary가 들어온다.
        SlideStyle.DiagramIntro -> Expanded(
            enter = listOf(
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Title, SlideChannel.Body),
                    durationSec = 0.2f,
                ),
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Diagram),
                    durationSec = 0.16f, delaySec = 0.04f,
                ),
                // 차트 아이템 캐스캐이드 — 0.16s부터 22ms 간격
                SlideEffect.StaggerItems(
                    delayPerItemSec = 0.022f,
                ),
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Primary),
                    durationSec = 0.16f, delaySec = 0.28f,
                ),
            ),
            exit = listOf(
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Title, SlideChannel.Body, SlideChannel.Primary),
                    from = 1f, to = 0f, durationSec = 0.14f, delaySec = 0f,
                    ease = SlideEase.Linear,
                ),
            ),
            ambient = emptyList(),
        )

        // Title/Body/Primary만 함께 페이드인·아웃.
        SlideStyle.EndPanel -> Expanded(
            enter = listOf(
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Title, SlideChannel.Body, SlideChannel.Primary),
                    durationSec = 0.24f,
                ),
            ),
            exit = listOf(
                SlideEffect.Fade(
                    channels = setOf(SlideChannel.Title, SlideChannel.Body, SlideChannel.Primary),
                    from = 1f, to = 0f, durationSec = 0.12f, delaySec = 0f,
                    ease = SlideEase.Linear,
                ),
            ),
            ambient = emptyList(),
        )
    }

    /**
     * [SlideStyle]을 펼치고 [SlidePresentation] enter/exit/ambient 델타를 뒤에 덧붙인다.
     */
    fun compose(presentation: SlidePresentation): Expanded {
        // expand is a when expression with no else branch, so a new SlideStyle value will not
        // compile until it gets a branch in expand. Each branch sets its start times through
        // delaySec. For example, in DiagramIntro the Diagram fade runs from 0.04s to 0.20s, while
        // Primary waits until 0.28s. In FocusBeat the Callout pop at 0.2s comes just before the
        // dim at 0.22s.
        val base = expand(presentation.style)
        // List plus concatenates the two lists, base first and presentation second, without
        // changing either one. For example, Standard has two enter fades; if the presentation adds
        // one enter effect, the result has three, with the added effect last. The same holds for
        // exit and ambient.
        return Expanded(
            enter = base.enter + presentation.enter,
            exit = base.exit + presentation.exit,
            ambient = base.ambient + presentation.ambient,
        )
    }
}
