/*
 * Builds a ContractCustomer, returned as an InterfaceCustomer, from only the uuid, title and app
 * role of a CustomerResponse.
 */
package com.obvevik.changeapp.converter;

import com.obvevik.changeapp.Models.SharedModels.InterfaceCustomer;
import com.obvevik.changeapp.auth.ContractCustomer;
import com.obvevik.changeapp.auth.CustomerResponse;

public class ApiCustomerConverter implements IModelConverter<CustomerResponse, InterfaceCustomer> {
    @Override
    public InterfaceCustomer convert(CustomerResponse fromData) {
        return new ContractCustomer(fromData.getUuid(), fromData.getTitle(), fromData.getAppRole());
    }
}
