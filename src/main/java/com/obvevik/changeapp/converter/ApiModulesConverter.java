/*
 * Turns a module response into a ContractModule whose lessons are placeholders built from the
 * response's lesson strings. The other module fields are copied from the response unchanged.
 */
package com.obvevik.changeapp.converter;

import com.obvevik.changeapp.screens.module.data.ContractModule;
import com.obvevik.changeapp.screens.module.data.ModuleResponse;
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson;
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing;

import java.util.ArrayList;

public class ApiModulesConverter implements IModelConverter<ModuleResponse, ContractModule>{

    @Override
    public ContractModule convert(ModuleResponse fromData) {
        ArrayList<ContractLesson> lessons = new ArrayList<>();
        // Created once per call and passed to every placeholder lesson, so all of them reference
        // the same processing object.
        ContractProcessing processing = new ContractProcessing("", "", "", "",new ArrayList<>(),false,false);
        // Each string becomes a lesson holding only that string as its first field, with empty
        // strings, zero progress, false flags and empty lists elsewhere; for example, two strings
        // give two lessons in the same order.
        for (String s : fromData.getLessons()){
            lessons.add(new ContractLesson(s, "", "", "", new ArrayList<>(), "", "",0,0, new ArrayList<>(), processing,false, new ArrayList<>(), false,"", new ArrayList<>()));
        }
        return new ContractModule(
                fromData.getUuid(),
                fromData.getTitle(),
                fromData.getStatus(),
                fromData.getProgress(),
                fromData.getProgressIndicator(),
                lessons,
                fromData.getImage(),
                fromData.getDeleted()
        );
    }
}
