/*
 * Shows the bundled user manual page under its title, through AssetPageActivity.
 */
package com.cn.belveto.activity;

import com.cn.belveto.R;

public class UserManualActivity extends AssetPageActivity {

    @Override
    protected int titleId() {
        return R.string.pages_user_manual;
    }

    @Override
    protected String page() {
        return "manual/manual.html";
    }
}
