/*
 * Copies the eleven user fields of a UserResponse into a new ContractUser, one for one in the
 * order the ContractUser constructor expects.
 */
package com.obvevik.changeapp.converter;

import com.obvevik.changeapp.auth.UserResponse;
import com.obvevik.changeapp.screens.aboutme.data.ContractUser;
import com.obvevik.changeapp.screens.module.data.ContractModule;

import java.util.ArrayList;

public class ApiUserConverter implements IModelConverter<UserResponse, ContractUser> {

    @Override
    public ContractUser convert(UserResponse fromData) {
        if(fromData.getCurrentModule().length() > 0){
            new ContractModule(fromData.getCurrentModule(),"","",0, "", new ArrayList<>(), "", false);
         }
        // The argument order matches the one UserDao_Impl uses when it stores and reads a
        // ContractUser.
        return new ContractUser(
                fromData.getId(),
                fromData.getLastName(),
                fromData.getFirstName(),
                fromData.getEmailAddress(),
                fromData.getEnabled(),
                fromData.getPseudonym(),
                fromData.getAnonymous(),
                fromData.getAchievementPoints(),
                fromData.getNumberOfComments(),
                fromData.getImage(),
                fromData.getDeleted()
        );
    }
}
