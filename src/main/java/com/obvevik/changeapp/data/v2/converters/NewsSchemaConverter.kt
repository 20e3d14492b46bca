/*
 * Converts NewsResponse records to ContractNews objects, one per input in input order, through
 * convert, convertMultiple and convertOne.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.screens.news.ContractNews
import com.obvevik.changeapp.screens.news.NewsResponse

import java.util.ArrayList

class NewsSchemaConverter : ISchemaConverter<ArrayList<NewsResponse>, ArrayList<ContractNews>>{

    override fun convert(v: ArrayList<NewsResponse>): ArrayList<ContractNews> {
        return convertMultiple(v)
    }

    private fun convertOne(v: NewsResponse): ContractNews {
        // Text fields, the deleted flag and the image are copied by position. The last three
        // arguments are eventDate, validFrom and validTo, each passed through
        // DateConverter.toDate, so ContractNews receives whatever that converter returns for each
        // raw value.
        return ContractNews(
            v.uuid,
            v.title,
            v.subheadline,
            v.teaser,
            v.htmlContent,
            v.pageBuilderContent,
            v.deleted,
            v.image,
            DateConverter.toDate(v.eventDate),
            DateConverter.toDate(v.validFrom),
            DateConverter.toDate(v.validTo),
        )
    }

    private fun convertMultiple(v: ArrayList<NewsResponse>): ArrayList<ContractNews> {
        val answer = ArrayList<ContractNews>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
