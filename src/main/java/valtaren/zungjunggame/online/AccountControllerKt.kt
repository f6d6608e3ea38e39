package valtaren.zungjunggame.online
