/*
 * Shows a multi-select list of options for a Test received as JSON in the "test" extra, holding
 * the selection as a bit mask in subTargetOptions. Tapping a row toggles bit `position` of that
 * mask on the shared Test and rebinds only that row. Nothing is returned until the up arrow, which
 * sets RESULT_OK with the whole mask under "options" and finishes. The adapter casts its activity
 * to OptionsActivity to read both the selection and the product's subTargetOptionsMask; rows whose
 * bit is missing from the product mask are collapsed to zero height. The row count comes from the
 * highest set bit of that product mask.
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
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.DWWarning
import com.solranor.bio_x.Extras.getStringResourceByName
import com.solranor.bio_x.R
import com.solranor.bio_x.Test
import com.solranor.bio_x.databinding.OptionsActivityBinding
import com.google.gson.Gson
import kotlin.math.log2

// ------------------ OPTIONS ACTIVITY
class OptionsActivity : AppCompatActivity()
    {
    // ------------------ COMPANION
    companion object
        {
        private val TAG = "OptionsActivity"
        }

    // ------------------ VARIABLES
    private lateinit var binding: OptionsActivityBinding
    private var itemAdapter: ItemAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Also carries the edited selection: holders write toggled bits back into this object, and the
     * up arrow returns it.
     */
    private var test: Test? = null    // get from intent
    private val gson = Gson()         // to get test from JSON string in activity intent

    // ------------------ FINISH AFTER CLICK
    private fun finishAfterClickAt(options: Int)
        {
        val resultIntent = Intent()
        // The whole mask is returned; for example, with rows 0 and 2 ticked (bits 0 and 2), the
        // value is 5.
        resultIntent.putExtra("options",options)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        }

    // ------------------ CREATE
    override fun onCreate(savedInstanceState: Bundle?)
        {
        DWTrace("onCreate [$TAG]")
        super.onCreate(savedInstanceState)
        binding = OptionsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // navbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // get test from intent
        val bundle = intent.extras
        if (bundle != null)
            {
            val jsonTest = bundle.getString("test")
            test = gson.fromJson(jsonTest, Test::class.java)
            if (test != null)
                {
                val subTargetOptionsKey = test!!.productsEntry?.subTargetOptionsKey
                if (subTargetOptionsKey != null)
                    {
                    val resourceName = subTargetOptionsKey.lowercase()
                    // The string resource is looked up by the lowercased options key.
                    title = getStringResourceByName(resourceName)
                    }
                }
            }

        // init recyclerview
        itemAdapter = ItemAdapter(this)
        recyclerView = binding.optionsRecyclerView
        // The local copy shadows the property, so one non-null assertion lets the later calls use
        // a smart-cast value.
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
                // pass resulting selection and finish activity
                test?.let { finishAfterClickAt(it.subTargetOptions) }
                }
            }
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

        // ------------------ VARIABLES
        var originalHeight: Int? = null

        // ------------------ ON CREATE VIEW HOLDER
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder
            {
            DWTrace("ItemAdapter.onCreateViewHolder [$TAG]")
            return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.options_cell, parent, false), activity!!)
            }

        // ------------------ ON BIND VIEW HOLDER
        override fun onBindViewHolder(holder: ItemHolder, position: Int)
            {
            DWTrace("ItemAdapter.onBindViewHolder [$TAG]")
            val activity = (activity as OptionsActivity)
            val test = activity.test
            if (test != null)
                {
                test.productsEntry?.subTargetOptionsKey?.let {
                    // Labels are 1-based while bits are 0-based; for example, position 0 reads
                    // resource key_1 and tests bit 0.
                    val key = "${it}_${position + 1}"
                    val resourceName = key.lowercase()
                    holder.optionsTitleTextView?.text = getStringResourceByName(resourceName)
                    // For example, position 2 gives mask 4, so a selection of 5 shows row 2 as
                    // ticked.
                    val optionsMask: Int = 1 shl position
                    if ((test.subTargetOptions and optionsMask) != 0)
                        holder.optionsMarkImageView?.setImageResource(R.drawable.selected_mark)
                        else
                            holder.optionsMarkImageView?.setImageResource(R.drawable.unselected_mark)

                    // hide cells whose option is not in the product's options mask
                    if (originalHeight == null)
                        originalHeight = holder.itemView.layoutParams.height
                    // If the product mask is null, the safe call yields null rather than 0, so the
                    // row keeps its original height.
                    if (test.productsEntry?.subTargetOptionsMask?.and(optionsMask) == 0)
                        holder.itemView.layoutParams.height = 0
                        else
                            holder.itemView.layoutParams.height = originalHeight!!
                    }
                }
            }

        // ------------------ GET ITEM COUNT
        override fun getItemCount(): Int
            {
            DWTrace("ItemAdapter.getItemCount [$TAG]")
            val itemWeAreBindingToViewHolder = (activity as OptionsActivity).test
            itemWeAreBindingToViewHolder?.productsEntry?.subTargetOptionsMask?.let {
                // The floor of log2 gives the index of the highest set bit. For example, mask 11
                // (binary 1011) gives log2 ≈ 3.46, which becomes 3, so there are four rows; row 2
                // is then hidden because bit 2 is clear.
                val optionsNumber: Int = (log2(it.toDouble())).toInt()
                return (optionsNumber + 1)
                }
            // Reached when the Test, its products entry or the product mask is null; the list
            // stays empty.
            DWWarning("unexpectedly can't find subTargetOptionssNumber !")
            return 0
            }
        }

    // ---------- ITEM HOLDER
    private class ItemHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView), View.OnClickListener
        {
        // ------------------ VARIABLES
        var activity: Activity? = activity
        var optionsTitleTextView: TextView? = null
        var optionsMarkImageView: ImageView? = null

        // ------------------ INIT
        init
            {
            DWTrace("ItemHolder.init [$TAG]")
            optionsTitleTextView = itemView.findViewById(R.id.options_title)
            optionsMarkImageView = itemView.findViewById(R.id.options_mark)
            itemView.setOnClickListener(this) // bind the listener
            }

        // ------------------ ON CLICK
        override fun onClick(v: View)
            {
            DWTrace("ItemHolder.onClick [$TAG]")
            val optionsActivity = activity as OptionsActivity
            val test = optionsActivity.test
            if (test != null)
                {
                var option = test.subTargetOptions
                DWInfo("old subTargetOption to toggle = $option")
                // XOR flips only this row's bit; for example, 5 at position 1 becomes 7, and a
                // second tap returns it to 5.
                option = option.xor(1 shl position)
                DWInfo("new subTargetOption to toggle = $option")
                // Writing back into the activity's Test makes the next bind and the up-arrow
                // result see the change.
                optionsActivity.test?.subTargetOptions = option
                // notify to refresh
                optionsActivity.recyclerView?.adapter?.notifyItemChanged(position)
                }
            }
        }
    }
