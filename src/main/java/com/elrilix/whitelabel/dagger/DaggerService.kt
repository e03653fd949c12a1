/*
 * Keeps a process-wide map from string keys to Dagger component instances. registerComponent
 * builds a component by reflection through createComponent and stores it under a key, the getters
 * look it up and cast it to the requested type, and destroyComponent drops it. Components must be
 * registered before any getter can return them.
 */
package com.elrilix.whitelabel.dagger

object DaggerService {
    /**
     * Fixed keys read by the application and activity getters below; registration must use these
     * same strings.
     */
    val DAGGER_APP_SERVICE = "DaggerService.Application"
    val DAGGER_ACTIVITY_SERVICE = "DaggerService.Activity"
    private val serviceMap: HashMap<String, Any>
    init {
        this.serviceMap = HashMap()

    }

    /**
     * The component is built at once, and registering again under the same name replaces the
     * earlier instance.
     */
    fun registerComponent(name: String, componentClass: Class<*>, vararg dependencies: Any) {
        serviceMap.put(name, createComponent(componentClass, *dependencies))
    }

    fun destroyComponent(name: String) {
        serviceMap.remove(name)
    }

    /**
     * Without this JvmName, the property getter's JVM name would clash with the getAppComponent()
     * function below.
     */
    @get:JvmName("appComponent")
    val appComponent: AppComponent get() = getAppComponent()

    fun getAppComponent(): AppComponent {
        return getComponent(DAGGER_APP_SERVICE)
    }

    /**
     * Does the same lookup as getAppComponent; nothing here changes thread.
     */
    fun getAppComponentInBackground(): AppComponent {
        return getComponent(DAGGER_APP_SERVICE)
    }

    fun getActivityComponent(): ActivityComponent {
        return getComponent(DAGGER_ACTIVITY_SERVICE)
    }

    /**
     * The cast is unchecked, so a wrong type fails only where the caller uses the result.
     */
    fun <T> getComponent(name: String): T {
        return serviceMap.get(name) as T
    }

    // Builds the generated Dagger<Component> by feeding each matching dependency to its builder
    fun <T : Any> createComponent(componentClass: Class<T>, vararg dependencies: Any): T {
        // For example, com.elrilix.whitelabel.dagger.AppComponent resolves to
        // com.elrilix.whitelabel.dagger.DaggerAppComponent, and a nested Outer$Inner resolves to
        // DaggerOuter_Inner. The !! throws for a class with no package.
        val javaPackage = componentClass.`package`!!
        val packageName = javaPackage.name
        val classNameRelativeToPackage = componentClass.name.substring(packageName.length + 1)
        val daggerClassName = (packageName + ".Dagger" + classNameRelativeToPackage)
                .replace('$', '_')

        try {
            val builderMethod = Class.forName(daggerClassName).getMethod("builder")
            val builder = builderMethod.invoke(null)

            // Each one-argument builder method receives the first dependency whose class fits its
            // parameter type. Methods with no match are left unset, and one dependency may feed
            // several methods.
            for (method in builder.javaClass.declaredMethods) {
                val parameters = method.parameterTypes
                if (parameters.size == 1) {
                    val parameterType = parameters[0]
                    for (dependency in dependencies) {
                        if (parameterType.isAssignableFrom(dependency.javaClass)) {
                            method.invoke(builder, dependency)
                            break
                        }
                    }
                }
            }

            val buildMethod = builder.javaClass.getMethod("build")
            return buildMethod.invoke(builder) as T

        } catch (e: Exception) {
            // Reflection failures, including exceptions thrown inside builder() or build(), reach
            // the caller wrapped in a RuntimeException.
            throw RuntimeException(e)
        }

    }


}
