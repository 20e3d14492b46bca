/*
 * A plain mutable implementation of InterfaceModule. Each interface property is a constructor var,
 * with no behaviour added.
 */
package com.obvevik.changeapp.screens.module.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.Models.SharedModels.InterfaceModule

class ContractModule(
    override var uuid: String,
    override var title: String,
    override var status: String,
    override var progress: Int,
    override var progressIndicator: String,
    override var lessons: List<InterfaceLesson>,
    override var image: String,
    override var deleted: Boolean
): InterfaceModule {

}
