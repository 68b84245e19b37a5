// Stand-in for the IDE platform's project
package com.intellij.openapi.project

/**
 * An empty class here, whereas the platform's Project is an interface.
 */
class Project
