/*
 * Shows the bundled terms page under the terms title, through AssetPageActivity.
 */
package com.cn.belveto.activity;

import com.cn.belveto.R;

public class TermsActivity extends AssetPageActivity {

    @Override
    protected int titleId() {
        return R.string.pages_terms;
    }

    @Override
    protected String page() {
        return "terms/terms.html";
    }
}
