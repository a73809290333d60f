package com.ixdalio.rx.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.rx.fragment.MobileBindFragment
import com.ixdalio.rx.utils.UserManager

/**
 * Hosts MobileBindFragment for a signed-in user who has no mobile number yet; closes once bound.
 */
class MobileBindActivity : AppCompatActivity(), MobileBindFragment.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, MobileBindFragment.newInstance(UserManager.getLoginName(this))).commit()
        }
    }

    override fun onFragmentInteraction() = finish()
}
