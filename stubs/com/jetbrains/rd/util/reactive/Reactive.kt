// Replacement for the reactive library: signals, properties and viewable collections advised for a lifetime
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

open class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

interface IPropertyView<out T> {
  val value: T
}

class Property<T>(value: T) : IPropertyView<T> {
  private val changes = Signal<T>()

  override var value = value
    set(newValue) {
      if (newValue == field) return
      field = newValue
      changes.fire(newValue)
    }

  fun set(newValue: T) {
    value = newValue
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : MutableMap<K, V> by map {
  private val changes = Signal<Pair<K, V?>>()

  override fun put(key: K, value: V) = map.put(key, value).also { if (it != value) changes.fire(key to value) }

  override fun remove(key: K) = map.remove(key)?.also { changes.fire(key to null) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val items = HashMap<K, LifetimeDefinition>()
    fun show(key: K, value: V?) {
      items.remove(key)?.terminate()
      if (value != null) handler(lifetime.createNested().also { items[key] = it }, key, value)
    }
    changes.advise(lifetime) { (key, value) -> show(key, value) }
    map.toList().forEach { (key, value) -> show(key, value) }
  }
}

class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val changes = Signal<Pair<Int, Boolean>>()

  override val size get() = items.size

  override fun get(index: Int) = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(index to true)
  }

  override fun removeAt(index: Int) = items.removeAt(index).also { changes.fire(index to false) }

  /**
   * Replacing fires a removal and then an addition, whereas the reactive library's ViewableList
   * fires a single update event.
   */
  override fun set(index: Int, element: T) = removeAt(index).also { add(index, element) }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val lifetimes = ArrayList<LifetimeDefinition>()
    fun show(index: Int) = handler(lifetime.createNested().also { lifetimes.add(index, it) }, index, items[index])
    changes.advise(lifetime) { (index, added) ->
      if (added) show(index)
      else lifetimes.removeAt(index).terminate()
    }
    items.indices.forEach(::show)
  }
}
