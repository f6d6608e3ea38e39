/*
 * Defines the four orientation tutorial scenarios as plain data. Each public builder gives an id,
 * a title key and an ordered step list to orient, which wraps them in a ScenarioDef over the same
 * fixed dummy layout. Most steps are Coach slides that name a body text key, a diagram and a
 * presentation. numbers and honors also add a TileSelect Quiz whose tiles come from a
 * QuizContentFactories entry, and every list ends with TutorialStep.Complete. all() collects the
 * four in a fixed order and builds new objects on every call.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.tutorial.QuizContentFactories
import valtaren.zungjunggame.tutorial.QuizKind
import valtaren.zungjunggame.tutorial.ScenarioDef
import valtaren.zungjunggame.tutorial.ScenarioLayoutSpec
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import kotlin.random.Random

/**
 * Tutorial orientation: the basic rules every later lesson assumes,
 * taught coach-style over a fixed dummy layout.
 */
object OrientationScenarios {

    /**
     * Returns a new Factory on each call, so every orientation scenario holds its own layout spec
     * instance rather than sharing one.
     */
    private fun dummyLayout(): ScenarioLayoutSpec =
        ScenarioLayoutSpec.Factory {
            // The wall comes from canonicalWall with Random(0), and a seeded Kotlin Random gives
            // the same sequence each time. So every orientation scenario sees the identical tile
            // order whenever this lambda runs. The other fromWallOrder arguments, 0 and false, are
            // also fixed for all of them.
            GameState.fromWallOrder(SampleScenarios.canonicalWall(Random(0)), 0, false)
        }

    /**
     * Only the id, the title key and the steps vary between orientation scenarios. The layout and
     * the two trailing positional ScenarioDef arguments, 0 and false, are the same for all four.
     * Because dummyLayout() is called here, each resulting ScenarioDef gets a fresh layout spec.
     */
    private fun orient(
        id: String,
        titleKey: String,
        steps: List<TutorialStep>,
    ) = ScenarioDef(
        id = id,
        titleKey = titleKey,
        layout = dummyLayout(),
        steps = steps,
        0,
        false,
    )

    /** Tile types and their tags. */
    fun tiles() =
        orient(
            id = "orient-tiles",
            titleKey = "tutorial.orient.tiles.title",
            steps =
                listOf(
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.tiles.intro",
                        diagram = TutorialDiagram.TileTypes,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.tiles.tags",
                        diagram = TutorialDiagram.TileTags,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.tiles.tags_try",
                        diagram = TutorialDiagram.TileTags,
                        presentation = SlidePresentation.standard,
                    ),
                    TutorialStep.Complete,
                ),
        )

    /** Suits, sequence runs, and a quiz on spotting a sequence. */
    fun numbers() =
        orient(
            id = "orient-numbers",
            titleKey = "tutorial.orient.numbers.title",
            steps =
                listOf(
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.intro",
                        diagram = TutorialDiagram.ThreeSuits,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.bamboo1",
                        diagram = TutorialDiagram.ThreeSuits,
                        focus =
                            TutorialFocus(
                                TutorialTargets.tile(18),
                                calloutKey = "tutorial.orient.numbers.bamboo1_callout",
                            ),
                        presentation = SlidePresentation.focusBeat,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.sequence",
                        diagram = TutorialDiagram.SequenceExample,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.four",
                        diagram = TutorialDiagram.NotASequenceRun,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.four_aside3",
                        diagram = TutorialDiagram.NotASequenceRun,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.numbers.four_aside6",
                        diagram = TutorialDiagram.NotASequenceRun,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Quiz(
                        promptKey = "tutorial.orient.numbers.prompt",
                        kind = QuizKind.TileSelect,
                        contentFactory = QuizContentFactories.oneSequenceHand,
                    ),
                    TutorialStep.Complete,
                ),
        )

    /** Honor tiles, with a quiz. */
    fun honors() =
        orient(
            id = "orient-honors",
            titleKey = "tutorial.orient.honors.title",
            steps =
                listOf(
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.honors.intro",
                        diagram = TutorialDiagram.Honors,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Quiz(
                        promptKey = "tutorial.orient.honors.prompt",
                        kind = QuizKind.TileSelect,
                        contentFactory = QuizContentFactories.honorsHand,
                    ),
                    TutorialStep.Complete,
                ),
        )

    /**
     * How the 136 tiles become a wall and dealt hands, ending with slides
     * that point at the live wall on the table.
     */
    fun wallDead() =
        orient(
            id = "orient-wall-dead",
            titleKey = "tutorial.orient.wall.title",
            steps =
                listOf(
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.faces",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.copies",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.drawpile",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.ritual",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.facedown",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.shuffle",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.formed",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.pushed",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.seats",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.east",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.deal",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.dice",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.count",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.break",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.take7",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.dead",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.dead_out",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.hands",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.hands_13",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.east_14",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.look_hands",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.sort_hands",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.east_discard",
                        diagram = TutorialDiagram.WallBuild,
                        presentation = SlidePresentation.diagramIntro,
                    ),
                    // The last slides point at the live wall on the table.
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.app_table",
                        diagram = TutorialDiagram.None,
                        presentation = SlidePresentation.standard,
                        focus = TutorialFocus(targetId = "wall.live"),
                        showsBoard = true,
                    ),
                    TutorialStep.Coach(
                        bodyKey = "tutorial.orient.wall.live_count",
                        diagram = TutorialDiagram.None,
                        presentation = SlidePresentation.standard,
                        focus = TutorialFocus(targetId = "wall.live"),
                        showsBoard = true,
                    ),
                    TutorialStep.Complete,
                ),
        )

    /**
     * Returns the scenarios in the order tiles, numbers, honors, wallDead. Each call runs all four
     * builders again, so callers get new ScenarioDef and layout objects every time and cannot rely
     * on identity between calls. A new orientation builder is only returned here if it is added to
     * this list.
     */
    fun all(): List<ScenarioDef> = listOf(tiles(), numbers(), honors(), wallDead())
}
