// Stand-in for the IntelliJ Platform's Project and ProjectUtil: no project is open here, only the default one.
package com.intellij.openapi.project

class Project(val name: String)

object ProjectUtil {
  private val defaultProject = Project("default")

  fun currentOrDefaultProject(project: Project?): Project = project ?: defaultProject
}
