/*
 * Turns a lesson response into a ContractLesson by copying its scalar fields and wrapping its
 * challenge and processing strings into placeholder objects. Each challenge string becomes a
 * ContractChallenge with empty strings, zeros and false everywhere else. The processing string
 * becomes a ContractProcessing with empty strings, an empty list and false flags.
 */
package com.obvevik.changeapp.converter;

import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson;
import com.obvevik.changeapp.screens.module.lesson.data.LessonResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge;
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing;

import java.util.ArrayList;

public class ApiLessonsConverter implements  IModelConverter<LessonResponse, ContractLesson>{

    @Override
    public ContractLesson convert(LessonResponse fromData) {
        ArrayList<ContractChallenge> challenges = new ArrayList<>();
        // A null or empty challenge list leaves challenges empty, so the lesson never receives a
        // null challenge list.
        if(fromData.getChallenges() != null && fromData.getChallenges().size() > 0) {
            for (String challenge : fromData.getChallenges()) {
                challenges.add(new ContractChallenge(challenge,"", "", "", "", 0, 0,0, false,"",false));
            }
        }

        // A fresh ContractProcessing is built on each call, so lessons from separate conversions
        // never share it.
        ContractProcessing processing = new ContractProcessing(fromData.getProcessing(), "", "", "", new ArrayList<>(), false, false);

        // The fourth argument is an empty string and the fifth an empty list; the response
        // supplies neither.
        return new ContractLesson(
                fromData.getUuid(),
                fromData.getTitle(),
                fromData.getHtmlContent(),
                "",
                new ArrayList<>(),
                fromData.getContentZip(),
                fromData.getStatus(),
                fromData.getProgressCurrent(),
                fromData.getProgressMax(),
                challenges,
                processing,
                fromData.getDeleted(),
                fromData.getRecommendedLessons(),
                fromData.getFinishedInput(),
                fromData.getFinishedInputAt(),
                fromData.getQuestions()
        );
    }
}
