package valtaren.zungjunggame.app

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.stack.OnlineTab

/** Стартовый интент для цели deep link'а; без цели — `null`. */
fun deepLinkStartupIntent(target: DeepLink.Target?): Intent? =
    when (target) {
        // No target means a normal start with no extra intent.
        null -> null
        DeepLink.Target.MY_CHALLENGES ->
            Intent.OpenOnline(OnlineTab.ShadowRanked)
    }
