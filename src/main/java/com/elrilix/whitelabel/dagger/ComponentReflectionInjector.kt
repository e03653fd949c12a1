/*
 * Injects an object by using reflection to find the component method whose single parameter type
 * is the object's class or its nearest superclass, then invoking that method. The map from
 * parameter type to method is built once per component class and kept in a process-wide cache
 * shared by all injectors.
 */
package com.elrilix.whitelabel.dagger

import android.util.Log
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

class ComponentReflectionInjector<T>(private val componentClass: Class<T>, component: T) {

  private val methods: HashMap<Class<*>, Method> = getMethods(componentClass)
  val component = component

  /**
   * Only superclasses are walked, not interfaces. Past Object, clazz becomes null, the lookup
   * returns null and the loop ends.
   */
  fun inject(target: Any) {
    var clazz: Class<*>? = target.javaClass
    var m = methods[clazz]
    while (m == null && clazz != null) {
      clazz = clazz.superclass
      m = methods[clazz]
    }
    if (m != null) {
      try {
        m.invoke(component, target)
      } catch (e: Exception) {
        Log.e(TAG, "exception " + e.message)
        // Reflection errors, including exceptions thrown by the injection method itself, are
        // rethrown wrapped in a RuntimeException.
        throw RuntimeException(e)
      }

    } else {
      val message = String.format("No %s injecting method exists in %s component",
              target.javaClass, componentClass)
      Log.e(TAG, message)
      throw RuntimeException(message)
    }
  }

  companion object {

    private const val TAG = "ComponentReflectInject"

    private val cache = ConcurrentHashMap<Class<*>, HashMap<Class<*>, Method>>()

    private fun getMethods(componentClass: Class<*>): HashMap<Class<*>, Method> {
      var classCache = cache[componentClass]
      if (classCache == null) {
        // The check is double-checked: the map is built under the lock only on a cache miss, so
        // concurrent first calls build it once.
        synchronized(cache) {
          classCache = cache[componentClass]
          if (classCache == null) {
            classCache = HashMap<Class<*>, Method>()
            for (method in componentClass.methods) {
              val params = method.parameterTypes
              if (params.size == 1) {
                classCache!![params[0]] = method
              }
            }
            cache.put(componentClass, classCache!!)
          }
        }
      }
      return classCache!!
    }
  }
}
