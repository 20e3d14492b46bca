/*
 * Converts ModuleResponse records to ContractModule objects and expands each module's list of
 * lesson uuids into stub ContractLesson entries. convert runs convertMultiple, which maps each
 * module through convertOne in input order.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.screens.module.data.ContractModule
import com.obvevik.changeapp.screens.module.data.ModuleResponse
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.questions.data.Question

import java.util.ArrayList

class ModuleSchemaConverter : ISchemaConverter<ArrayList<ModuleResponse>, ArrayList<ContractModule>>{

    override fun convert(v: ArrayList<ModuleResponse>): ArrayList<ContractModule> {
        return convertMultiple(v)
    }

    private fun convertOne(v: ModuleResponse): ContractModule {
        // One empty processing placeholder is built per module, and every lesson stub of that
        // module shares this same instance. Any in-place change made through one lesson is
        // therefore seen by all lessons of that module.
        val processing: InterfaceProcessing = ContractProcessing("","","","",ArrayList<ContractProcessingComment>(),false,false)
        var lessonList = ArrayList<ContractLesson>()
        for(lessonUuid in v.lessons){
            // Each stub carries only the lesson uuid. Every other field is an empty string, zero,
            // false or a fresh empty list, and the lessons keep the order of v.lessons.
            lessonList.add(ContractLesson(lessonUuid,"","", "", ArrayList(),"","",0,0,ArrayList(),processing,false, ArrayList(), false, "", ArrayList<Question>()))
        }
        return ContractModule(
            v.uuid,
            v.title,
            v.status,
            v.progress,
            v.progressIndicator,
            lessonList,
            v.image,
            v.deleted
        )
    }

    private fun convertMultiple(v: ArrayList<ModuleResponse>): ArrayList<ContractModule> {
        val answer = ArrayList<ContractModule>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
