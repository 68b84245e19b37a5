/*
 * Holds one process-wide integer counter behind a getter and setter.
 */
package com.intellij.cwm.frontend

object CodeWithMeFrontendBundle {
  private var counter = 0

  fun getCounter() = counter

  fun setCounter(value: Int) {
    counter = value
  }
}
