/*
 * Holds the rows of found RFID readers for a RecyclerView, one row per MAC address. addItem
 * replaces a row whose address is already known and keeps its place; otherwise it appends the row
 * and re-sorts the list by signal strength. Each row shows the name (or the address when there is
 * no name), the address and the RSSI. A tap passes the shown address to the listener.
 */
package com.evdazo.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.android.common.util.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ScannedRfidReaderAdapter extends RecyclerView.Adapter<ScannedRfidReaderAdapter.ViewHolder> {

    public interface OnItemClickListener
    {
        void onItemClicked(String macAddress);
    }

    /**
     * One scanned device; rssi may be null when it is unknown.
     */
    private static class RfidItem
    {
        private final String btName;
        private final String macAddress;
        private final Integer rssi;

        public RfidItem(String btName, String macAddress, Integer rssi)
        {
            this.btName = btName;
            this.macAddress = macAddress;
            this.rssi = rssi;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final OnItemClickListener clickListener;
        private final TextView btName;
        private final TextView macAddress;
        private final TextView rssi;

        public ViewHolder(@NonNull View itemView,
                          @NonNull OnItemClickListener clickListener)
        {
            super(itemView);

            this.clickListener = clickListener;

            itemView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the address from the text view, so it reports what update last
                    // displayed in this recycled holder.
                    ViewHolder.this.clickListener.onItemClicked( (String) ViewHolder.this.macAddress.getText() );
                }
            } );

            btName = itemView.findViewById( R.id.textViewBtName );
            macAddress = itemView.findViewById( R.id.textViewMacAddress );
            rssi = itemView.findViewById( R.id.textViewRssi );
        }

        public void update( @NotNull RfidItem rfidItem )
        {
            // Falls back to the MAC address when the device gave no name.
            btName.setText(rfidItem.btName == null ? rfidItem.macAddress : rfidItem.btName);
            macAddress.setText(rfidItem.macAddress);
            // A value of -65 is shown as "-65 dbm", and null leaves the field blank.
            if( rfidItem.rssi == null )
            {
                rssi.setText( "" );
            }
            else
            {
                rssi.setText( String.valueOf( rfidItem.rssi ) + " dbm");
            }
        }
    }

    private final OnItemClickListener clickListener;
    private final List<RfidItem> items = new ArrayList<>();

    public ScannedRfidReaderAdapter( OnItemClickListener clickListener )
    {
        this.clickListener = clickListener;
    }

    /**
     * Matches on MAC address with a linear search; equals is called on the stored item's address,
     * so that address must not be null.
     */
    public void addItem( String btName, String macAddress, Integer rssi )
    {
        RfidItem rfidItem = new RfidItem(btName, macAddress, rssi);
        /*
        Update the device if it exists, otherwise add a new item.
         */
        for( int index = 0; index < items.size(); ++index )
        {
            if( items.get(index).macAddress.equals( macAddress ) )
            {
                /*
                Replace the old item by the new one.
                 */
                items.set(index, rfidItem);
                // A replaced row keeps its position and is not re-sorted, so only that row is
                // redrawn.
                notifyItemChanged(index);
                return;
            }
        }

        // It is a new device.
        items.add( rfidItem );
        // The sort key is the negated RSSI, so stronger signals come first: -40 gives key 40 and
        // sorts above -70, which gives key 70. A null RSSI maps to -Integer.MAX_VALUE and sorts to
        // the top. The whole list is refreshed because the new row may land anywhere.
        items.sort( Comparator.comparingInt( item -> -(item.rssi == null ? Integer.MAX_VALUE : item.rssi) ) );
        notifyDataSetChanged();
    }

    /**
     * Removes all rows and notifies the view so it refreshes at once.
     */
    public void clear()
    {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() )
                .inflate(R.layout.rfid_reader_item, parent, false);
        // The parent is cast to RecyclerView. When it has a layout manager each row takes its full
        // width; otherwise the inflated layout params stay.
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        if( layoutManager != null )
        {
            view.setLayoutParams(new RecyclerView.LayoutParams( layoutManager.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder( view, clickListener );
    }

    @Override
    public void onBindViewHolder( @NonNull @NotNull ViewHolder holder, int position )
    {
        holder.update(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
