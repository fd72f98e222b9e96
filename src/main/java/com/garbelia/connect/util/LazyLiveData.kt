package com.garbelia.connect.util

import androidx.lifecycle.LiveData

/**
 * Updates equal to the current value are dropped, so observers fire only on a real change.
 */
class LazyLiveData<T> : LiveData<T> {
    constructor() : super()
    constructor(value: T) : super(value)

    /**
     * Always posted; it is compared with the current value when the main thread applies it through setValue.
     */
    public override fun postValue(newValue: T) =
        super.postValue(newValue)

    public override fun setValue(newValue: T) =
        when (newValue) {
            getValue() -> {}
            else -> super.setValue(newValue)
        }
}
