/*
 * Shows the bundled problems page under the problems title, through AssetPageActivity.
 */
package com.cn.belveto.activity;

import com.cn.belveto.R;

public class ProblemsActivity extends AssetPageActivity {

    @Override
    protected int titleId() {
        return R.string.pages_problems;
    }

    @Override
    protected String page() {
        return "problems/problems.html";
    }
}
