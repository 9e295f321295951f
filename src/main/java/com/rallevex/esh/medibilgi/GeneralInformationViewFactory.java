package com.rallevex.esh.medibilgi;

import android.content.Context;

/**
 * The record's general information row as two items: the personal fields with the BMI after the
 * weight, then life support and living will.
 */
public final class GeneralInformationViewFactory extends ItemViewFactory {

    public GeneralInformationViewFactory(Context context) {
        super(context, RecordSection.GENERAL_INFORMATION);
    }

    @Override
    int[] getFields(SectionDataHelper helper, int i) {
        return helper.isSecondaryItem(i) ? new int[] { 7, 8 } : new int[] { 0, 1, 2, 3, 4, 5, -1, 6 };
    }

    @Override
    String getLabel(int field) {
        return field < 0 ? context.getString(R.string.items_bmi) : super.getLabel(field);
    }

    @Override
    String getTitle(ItemListAdapter adapter, int i) {
        return context.getString(adapter.helper.isSecondaryItem(i) ? R.string.advance_directives_title : R.string.items_personal);
    }

    @Override
    String getComputedValue(ItemListAdapter adapter, int i, int row) {
        return BmiCalculator.calculateBmi(adapter.getValue(i, "height"), adapter.getValue(i, "weight"));
    }
}
