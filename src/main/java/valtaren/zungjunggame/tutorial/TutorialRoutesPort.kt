/*
 * Declares paired show and hide calls for the coach, lesson, quiz and shell tutorial screens.
 */
package valtaren.zungjunggame.tutorial

/**
 * 튜토리얼 화면(코치/레슨/퀴즈/셸)의 표시·숨김 포트.
 */
interface TutorialRoutesPort {
    fun showCoach()

    fun hideCoach()

    fun showLesson()

    fun hideLesson()

    fun showQuiz()

    fun hideQuiz()

    fun showShell()

    fun hideShell()
}
