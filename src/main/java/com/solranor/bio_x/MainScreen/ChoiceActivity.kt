/*
 * Shows a single-choice list built from a Test that arrives as a JSON string in the "test" extra,
 * and returns the index of the tapped row. onCreate decodes the Test, sets the screen title from
 * the products entry's choices key, and attaches ItemAdapter to the RecyclerView. The adapter and
 * each holder reach back into the activity by casting their Activity reference to ChoiceActivity
 * and reading its test field. A tap calls finishAfterClickAt, which sets RESULT_OK with a
 * "position" extra and finishes; the up arrow finishes with no result set.
 */
package com.solranor.bio_x.MainScreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.DWWarning
import com.solranor.bio_x.Extras.getStringResourceByName
import com.solranor.bio_x.R
import com.solranor.bio_x.Test
import com.solranor.bio_x.databinding.ChoiceActivityBinding
import com.google.gson.Gson

// ------------------ CHOICE ACTIVITY
class ChoiceActivity : AppCompatActivity()
    {
    // ------------------ COMPANION
    companion object
        {
        private val TAG = "ChoiceActivity"
        }

    // ------------------ VARIABLES
    private lateinit var binding: ChoiceActivityBinding
    /**
     * Created in onCreate and handed this activity, which it later reads its Test from.
     */
    private var itemAdapter: ItemAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Stays null when the intent has no extras or the JSON decodes to null; the list then shows no
     * rows, because getItemCount returns 0.
     */
    private var test: Test? = null
    private val gson = Gson()

    // ------------------ FINISH AFTER CLICK
    private fun finishAfterClickAt(position: Int)
        {
        // The caller reads the chosen row back from the Int extra "position" of this intent.
        val resultIntent = Intent()
        resultIntent.putExtra("position", position)
        setResult(Activity.RESULT_OK, resultIntent)

        finish()
        }

    // ------------------ CREATE
    override fun onCreate(savedInstanceState: Bundle?)
        {
        DWTrace("onCreate [$TAG]")
        super.onCreate(savedInstanceState)
        binding = ChoiceActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val bundle = intent.extras
        if (bundle != null)
            {
            val jsonTest = bundle.getString("test")
            test = gson.fromJson(jsonTest, Test::class.java)
            if (test != null)
                {
                val subTargetChoicesKey = test!!.productsEntry?.subTargetChoicesKey
                if (subTargetChoicesKey != null)
                    {
                    val resourceName = subTargetChoicesKey.lowercase()
                    // The string resource is looked up by the lowercased key; for example, key
                    // "Shade" reads resource "shade".
                    title = getStringResourceByName(resourceName)
                    }
                }
            }

        // init recyclerview
        itemAdapter = ItemAdapter(this)
        recyclerView = binding.choiceRecyclerView
        // The local copy shadows the property, so the non-null assertion on the next line is
        // needed only once; after it the local is smart-cast for the following calls.
        val recyclerView = recyclerView
        // layout manager
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // adapter
        recyclerView.adapter = itemAdapter
        // divider
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
        }

    // ------------------ OPTIONS ITEM SELECTED
    override fun onOptionsItemSelected(item: MenuItem): Boolean
        {
        DWTrace("onOptionsItemSelected [$TAG]")
        when (item.itemId)
            {
            android.R.id.home ->
                {
                // user clicked on back arrow
                // finish activity
                finish()
                }
            }
        // The home branch has already called finish() before this call to super still runs.
        return super.onOptionsItemSelected(item)
        }

    // ---------- ITEM ADAPTER
    private class ItemAdapter(var activity: Activity?) : RecyclerView.Adapter<ItemHolder>()
        {
        // ------------------ INIT
        init
            {
            DWTrace("ItemAdapter.init [$TAG]")
            }

        // ------------------ ON CREATE VIEW HOLDER
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder
            {
            DWTrace("ItemAdapter.onCreateViewHolder [$TAG]")
            // Throws if the adapter's activity has been set to null, since each holder needs a
            // non-null Activity for its click handling.
            return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.choice_cell, parent, false), activity!!)
            }

        // ------------------ ON BIND VIEW HOLDER
        override fun onBindViewHolder(holder: ItemHolder, position: Int)
            {
            DWTrace("ItemAdapter.onBindViewHolder [$TAG]")
            // The cast means this adapter only works while attached to a ChoiceActivity.
            val itemWeAreBindingToViewHolder = (activity as ChoiceActivity).test
            if (itemWeAreBindingToViewHolder != null)
                {
                itemWeAreBindingToViewHolder.productsEntry?.subTargetChoicesKey?.let {
                    // Rows are numbered from 0 in resource names; for example, key "Shade" at
                    // position 2 reads resource "shade_2".
                    val key = "${it}_$position"
                    val resourceName = key.lowercase()
                    holder.choiceTitleTextView?.text = getStringResourceByName(resourceName)
                    // The row whose index equals the Test's stored subTargetChoice gets the
                    // selected mark, and every other row gets the unselected one.
                    if (itemWeAreBindingToViewHolder.subTargetChoice == position)
                        holder.choiceMarkImageView?.setImageResource(R.drawable.selected_mark)
                        else
                            holder.choiceMarkImageView?.setImageResource(R.drawable.unselected_mark)
                    }
                }
            }

        // ------------------ GET ITEM COUNT
        override fun getItemCount(): Int
            {
            DWTrace("ItemAdapter.getItemCount [$TAG]")
            val itemWeAreBindingToViewHolder = (activity as ChoiceActivity).test
            // The row count is one more than subTargetChoicesNumber; for example, 3 gives four
            // rows, positions 0 to 3, matching resources with suffixes _0 to _3.
            itemWeAreBindingToViewHolder?.productsEntry?.subTargetChoicesNumber?.let { return (it + 1) }

            // Reached when the Test, its products entry or the number is null; the list stays
            // empty.
            DWWarning("unexpectedly can't find subTargetChoicesNumber !")
            return 0
            }
        }

    // ---------- ITEM HOLDER
    private class ItemHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView), View.OnClickListener
        {
        // ------------------ VARIABLES
        var activity: Activity? = activity
        var choiceTitleTextView: TextView? = null
        var choiceMarkImageView: ImageView? = null

        // ------------------ INIT
        init
            {
            DWTrace("ItemHolder.init [$TAG]")
            choiceTitleTextView = itemView.findViewById(R.id.choice_title)
            choiceMarkImageView = itemView.findViewById(R.id.choice_mark)
            itemView.setOnClickListener(this) // bind the listener
            }

        // ------------------ ON CLICK
        override fun onClick(v: View)
            {
            DWTrace("ItemHolder.onClick [$TAG]")
            val choiceActivity = activity as ChoiceActivity
            // The holder's current position is passed on as the chosen index, so the result
            // matches the suffix of the tapped row's label.
            choiceActivity.finishAfterClickAt(position)
            }
        }
    }
