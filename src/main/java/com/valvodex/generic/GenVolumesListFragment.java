/*
 * Shows the current family's volumes as a list with one filter header row, and reports the user's
 * choices to the host activity through VolumesListFragmentListener. onCreateView copies the
 * family's volumes into dataAll, derives the filtered data list from the hidden, unhidden or all
 * choice, wires the RecyclerView and registers notification observers that onDestroyView removes.
 * The adapter maps position 0 to the header and each later position p to data.get(p - 1), so
 * position math subtracts getHeadersCount(). The holders, adapter and observers share
 * selectedVolumeId, dataFilter, checkState and isScrolling. Missing metadata is requested for the
 * visible rows first, then chained through the rest of the family as each download notification
 * arrives.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

public class GenVolumesListFragment extends Fragment {

    /**
     * Argument key read in onResume. When true, selection changes are reported to the listener
     * right away as Open, and rows draw their selected state.
     */
    public static final String NEED_CHECK_STATE = "needCheckState";

    /**
     * The host activity must implement this interface; onAttach throws ClassCastException
     * otherwise. Every button, row tap, swipe action and menu choice ends in one of these
     * callbacks.
     */
    public interface VolumesListFragmentListener {
       void onRefreshSelected();
       void onSortSelected();
       void onHelpSelected();
       void onSettingsSelected();
       void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
    }
    private VolumesListFragmentListener listener;

    /**
     * Rows currently shown, indexed by adapter position minus one. Under the All filter this is
     * the same list object as dataAll, not a copy.
     */
    private ArrayList<GenVolumesManager.Volume> data;
    /**
     * Every volume of the current family, reread by reloadVolumesTable. Header counts and the
     * round-robin metadata chain walk this list rather than the filtered one.
     */
    private ArrayList<GenVolumesManager.Volume> dataAll;
    /**
     * Holds a radio button id, one of filterHiddenButton, filterUnhiddenButton or filterAllButton,
     * and doubles as the id checked in the header's RadioGroup.
     */
    private int dataFilter;
    /**
     * Null when the filtered list became empty or the selection was removed; callers that compare
     * against it call equals on the other id.
     */
    private String selectedVolumeId;
    private boolean checkState;
    /**
     * Kept by VolumeScrollListener. While true, metadata requests and local-update cell reloads
     * are held back, and the idle callback restarts them.
     */
    private boolean isScrolling;

    private VolumeArrayAdapter volumesAdapter;
    private SwipeMenuRecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The starting filter follows the current volume's hidden flag, so the current volume is
        // in the list that first appears.
        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        dataFilter = currentVolume.getIsHidden() ? R.id.filterHiddenButton : R.id.filterUnhiddenButton;
        selectedVolumeId = currentVolume.getVolumeId();

        View view = inflater.inflate(R.layout.fragment_volumes_list, container, false);

        TextView refreshBadge = (TextView)view.findViewById(R.id.refreshBadge);
        // Placeholder text; reloadVolumesHeader replaces it with the family's more-volumes count,
        // except in standalone mode where the badge is hidden.
        refreshBadge.setText("1");

        ImageButton refreshButton = (ImageButton)view.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefreshSelected();
            }
        });

        ImageButton sortButton = (ImageButton)view.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected();
            }
        });

        ImageButton helpButton = (ImageButton)view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelpSelected();
            }
        });

        ImageButton settingsButton = (ImageButton)view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsSelected();
            }
        });

        // The filtered list is built before the adapter exists; reloadVolumesDataSource checks
        // volumesAdapter for null, so this early call only fills data.
        dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        reloadVolumesDataSource();

        volumesAdapter = new VolumeArrayAdapter(view.getContext());
        // The fragment's recyclerView field must be set before any row holder is created, because
        // VolumeViewHolder copies its open and close interpolators.
        recyclerView = (SwipeMenuRecyclerView)view.findViewById(R.id.listview);
        recyclerView.addItemDecoration(new VolumeDividerDecoration(view.getContext(), R.drawable.volume_listitem_divider));
        recyclerView.setAdapter(volumesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setOpenInterpolator(new LinearInterpolator());
        recyclerView.setCloseInterpolator(new LinearInterpolator());
        recyclerView.setOnSwipeListener(new VolumeSwipeListener());
        recyclerView.addOnScrollListener(new VolumeScrollListener());

        // getView() still returns null inside onCreateView, so the no-argument reloadVolumesHeader
        // would do nothing; the freshly inflated view is passed directly.
        reloadVolumesHeader(view);

        // The three product update events share one observer, which tells the begin event apart by
        // notification name. onDestroyView unregisters these.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, onNetworkChanged);

        // Standalone mode has no store, so the sort, refresh, spinner and counter controls are
        // hidden instead of updated.
        if (GenericApplication.getIsStandalone())
        {
            if (sortButton != null) sortButton.setVisibility(View.INVISIBLE);
            if (refreshBadge != null) refreshBadge.setVisibility(View.INVISIBLE);
            if (refreshButton != null) refreshButton.setVisibility(View.INVISIBLE);
            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.refreshSpinner);
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            TextView counterLabel = (TextView)view.findViewById(R.id.counterLabel);
            if (counterLabel != null) counterLabel.setVisibility(View.INVISIBLE);

            // The local update observer is only added when a parse is started here, but
            // onDestroyView removes it in every standalone case.
            if (GenLocalVolumesManager.getSharedManager().isParsingNeeded()) {
                GenNotificationCenter.getSharedCenter().addObserver("localVolumeUpdateSuccess", null, onLocalVolumeUpdated);
                GenLocalVolumesManager.getSharedManager().parseVolumes();
            }

            Log.i("GenVolumesListFragment::onCreateView view(%s)", view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        Log.i("GenVolumesListFragment::onDestroyView");

        // The observers touch getView() and recyclerView, so they are removed before the view
        // hierarchy goes away.
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().removeObserver(onNetworkChanged);

        if (GenericApplication.getIsStandalone()) {
            GenNotificationCenter.getSharedCenter().removeObserver(onLocalVolumeUpdated);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast during attach so the listener field is never used with a host that lacks the
        // callbacks.
        if (!(context instanceof VolumesListFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement GenVolumesListFragment.VolumesListFragmentListener");
        }

        listener = (VolumesListFragmentListener)context;
    }

    @Override
    public void onStart() {

        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        if (currentVolume != null) {
            currentVolume.calculateProgress();
        }
        super.onStart();
    }

    @Override
    public void onPause() {

        // Saves the scroll position as the adapter index of the first visible row plus that row's
        // top pixel offset, into the shared "Library" preferences, for onResume to restore.
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstPos = layoutManager.findFirstVisibleItemPosition();

        // Child 0 is the first laid-out child, so its top gives the partial scroll offset of the
        // first visible row; with no children the offset stays 0.
        View itemView = recyclerView.getChildAt(0);
        int firstTop = 0;
        if (itemView != null) {
            firstTop = itemView.getTop();
        }

        Context appContext = GenericApplication.getAppContext();
        SharedPreferences.Editor editor = appContext.getSharedPreferences ("Library", Context.MODE_PRIVATE).edit();
        editor.putInt("lastVisibleIndex", firstPos);
        editor.putInt("lastVisibleTop", firstTop);
        editor.apply();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads before restoring the scroll position, so the item count checked below reflects
        // any change made while the fragment was paused.
        reloadVolumesTable();
        // checkState is read from the arguments on each resume; when set, the remembered selection
        // is reopened at once.
        checkState = getArguments().getBoolean(NEED_CHECK_STATE, false);
        if (checkState && selectedVolumeId != null) {
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        Context appContext = GenericApplication.getAppContext();
        SharedPreferences myPrefs = appContext.getSharedPreferences ("Library", Context.MODE_PRIVATE);
        int lastVisibleIndex = myPrefs.getInt("lastVisibleIndex", 0);
        int lastVisibleTop = myPrefs.getInt("lastVisibleTop", 0);

        if (recyclerView != null) {
            // Restores only when the saved index still exists. Example: saved index 12 but 5
            // volumes plus the header give 6 items, so the list scrolls to the top instead.
            if (volumesAdapter.getItemCount() > lastVisibleIndex) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(lastVisibleIndex, lastVisibleTop);
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Holds the views of one swipeable volume row; bind resets all of them each time because
     * holders are reused for other volumes.
     */
    private class VolumeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleLabel;
        private TextView countLabel;
        private TextView priceLabel;
        private ImageView thumbnailImage;
        private ImageView overlayImage;
        private ProgressBar spinnerBar;
        private ImageView downloadImage;
        private ImageButton infoButton;
        private ImageView ribbonImage;
        private ImageView hiddenImage;

        private View moreButton;
        private View hideButton;
        private View unhideButton;

        public VolumeViewHolder(View itemView) {
            super(itemView);

                // The row layout's root must be a SwipeMenuLayout, or this cast throws.
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout)itemView;

                titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
                countLabel = (TextView) itemView.findViewById(R.id.countLabel);
                priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
                thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnailImage);
                overlayImage = (ImageView) itemView.findViewById(R.id.thumbnailOverlayImage);
                spinnerBar = (ProgressBar) itemView.findViewById(R.id.refreshSpinner);
                downloadImage = (ImageView) itemView.findViewById(R.id.downloadButton);
                infoButton = (ImageButton) itemView.findViewById(R.id.infoButton);
                ribbonImage = (ImageView) itemView.findViewById(R.id.ribbonImage);
                hiddenImage = (ImageView) itemView.findViewById(R.id.hiddenImage);

                swipeMenuLayout.setSwipeEnable(true);
                swipeMenuLayout.setSwipeDirection(1);
                // Rows use the same interpolators that onCreateView set on the fragment's list, so
                // every row's menu animates alike.
                swipeMenuLayout.setOpenInterpolator(recyclerView.getOpenInterpolator());
                swipeMenuLayout.setCloseInterpolator(recyclerView.getCloseInterpolator());

                moreButton = itemView.findViewById(R.id.moreButton);
                hideButton = itemView.findViewById(R.id.hideButton);
                unhideButton = itemView.findViewById(R.id.unhideButton);

                // The swipe menu's more button uses the family color at 60% opacity.
                moreButton.setBackgroundColor(GenGraphicUtils.opacityColorRes(R.color.family_color, 0.6f));
            }

        public void bind(GenVolumesManager.Volume volume) {

            titleLabel.setText(volume.getName());
            countLabel.setText(String.format(getString(R.string.GenVolumeCellLabelXPuzzlesSolvedFmt), volume.getCompleted(), volume.getPuzzlesCount()));
            // Green only when all puzzles are solved and there is at least one; a volume with 0 of
            // 0 stays grey.
            if (Objects.equals(volume.getPuzzlesCount(), volume.getCompleted()) && volume.getCompleted() != 0) {
                countLabel.setTextColor(0xff00a000);
            } else {
                countLabel.setTextColor(0xff555555);
            }

            priceLabel.setText(volume.getPrice());

            if (volume.getSmallThumbnail() != null) {
                thumbnailImage.setImageBitmap(volume.getSmallThumbnail());
            } else {
                thumbnailImage.setImageResource(R.drawable.thumbnail_library);
            }

            // The row spinner runs while this volume's metadata download, or its local parse in
            // standalone mode, is in progress.
            final boolean isDownloading = isVolumeCellMetadataUpdating(volume.getVolumeId());
            spinnerBar.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);

            // With a store, free volumes get the free overlay ahead of the tablet overlay;
            // standalone mode only shows the tablet overlay. Other volumes clear the overlay.
            if (!GenericApplication.getIsStandalone()) {

                if (volume.getIsFree()) {
                    overlayImage.setImageResource(R.drawable.overlay_free);
                } else if (volume.getTabletOnly()) {
                    overlayImage.setImageResource(R.drawable.overlay_tab);
                } else {
                    overlayImage.setImageBitmap(null);
                }

            } else {

                if (volume.getTabletOnly()) {
                    overlayImage.setImageResource(R.drawable.overlay_tab);
                } else {
                    overlayImage.setImageBitmap(null);
                }
            }

            // Every branch below sets all five of the download, price, info, ribbon and hidden
            // indicators, so a reused holder keeps no state from its last volume. Order of checks:
            // hidden, then missing, then not purchased, then purchased.
            if (volume.getIsHidden()) {

                downloadImage.setVisibility(volume.getIsMissing() ? View.VISIBLE : View.INVISIBLE);
                priceLabel.setVisibility(volume.getIsPurchased() || volume.getIsFree() ? View.INVISIBLE : View.VISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                ribbonImage.setVisibility(View.INVISIBLE);
                hiddenImage.setVisibility(View.VISIBLE);

            } else {

                if (volume.getIsMissing()) {

                    downloadImage.setVisibility(View.VISIBLE);
                    priceLabel.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    ribbonImage.setVisibility(View.INVISIBLE);
                    hiddenImage.setVisibility(View.INVISIBLE);

                } else {

                    if (!volume.getIsPurchased()) {

                        downloadImage.setVisibility(View.INVISIBLE);
                        priceLabel.setVisibility(View.VISIBLE);
                        infoButton.setVisibility(View.INVISIBLE);
                        // The new ribbon shows only for a new volume in a family that is not
                        // itself new.
                        ribbonImage.setVisibility(volume.getIsNew() && !GenVolumesManager.getSharedManager().getFamily().isNew() ? View.VISIBLE : View.INVISIBLE);
                        hiddenImage.setVisibility(View.INVISIBLE);

                    } else {
                        downloadImage.setVisibility(View.INVISIBLE);
                        priceLabel.setVisibility(View.INVISIBLE);
                        // Only purchased, present, unhidden volumes can show the info button, and
                        // only when their info text is non-empty.
                        infoButton.setVisibility(volume.getInfo().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                        ribbonImage.setVisibility(View.INVISIBLE);
                        hiddenImage.setVisibility(View.INVISIBLE);
                        infoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reports Info first, then moves the selection and redraws both
                                // the old and the new row. setSelectedVolume may change dataFilter
                                // but does not rebuild data.
                                listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Info);
                                final String selectedCell = selectedVolumeId;
                                setSelectedVolume(volume.getVolumeId());
                                reloadVolumeCell(selectedCell);
                                reloadVolumeCell(volume.getVolumeId());
                            }
                        });
                        infoButton.setFocusable(false);
                        infoButton.setFocusableInTouchMode(false);
                    }
                }
            }

            if (checkState)
            {
                // Highlight is applied only when checkState is set; the comparison works when
                // selectedVolumeId is null.
                boolean isSelected = volume.getVolumeId().equals(selectedVolumeId);
                itemView.setSelected(isSelected);
            }

            // The swipe menu offers Hide or Unhide, never both, depending on the volume's hidden
            // flag.
            hideButton.setVisibility(volume.getIsHidden() ? View.GONE: View.VISIBLE);
            unhideButton.setVisibility(volume.getIsHidden() ? View.VISIBLE: View.GONE);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the activity's context menu for this row; the adapter registered
                    // itself as the row's menu creator, so onCreateContextMenu builds it.
                    getActivity().openContextMenu(itemView);
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVolumeAction(volume.getVolumeId());
                }
            });
            unhideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unhideVolumeAction(volume.getVolumeId());
                }
            });
        }
    }

    /**
     * Holds the header row's three filter buttons inside a RadioGroup.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public RadioGroup segmentedControlFilter;
        public Button filterHiddenButton;
        public Button filterUnhiddenButton;
        public Button filterAllButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            segmentedControlFilter = (RadioGroup)itemView.findViewById(R.id.segmentedControlFilter);
            filterHiddenButton = (Button)segmentedControlFilter.findViewById(R.id.filterHiddenButton);
            filterUnhiddenButton = (Button)segmentedControlFilter.findViewById(R.id.filterUnhiddenButton);
            filterAllButton = (Button)segmentedControlFilter.findViewById(R.id.filterAllButton);

        }

        /**
         * Calling check with dataFilter makes the RadioGroup fire onCheckedChanged; the adapter's
         * isBinding flag stops that from reloading data mid-bind.
         */
        public void bind(int numHidden, int numShown) {

            segmentedControlFilter.check(dataFilter);

            // Each filter label shows its count; the All label shows the sum of hidden and shown.
            filterHiddenButton.setText(getString(R.string.GenVolumeFilterLabelArchive, numHidden));
            filterUnhiddenButton.setText(getString(R.string.GenVolumeFilterLabelNotHidden, numShown));
            filterAllButton.setText(getString(R.string.GenVolumeFilterLabelAll, numHidden + numShown));
        }
    }

    /**
     * Serves one header row followed by the filtered volumes, and also handles row taps, filter
     * changes and context menu creation.
     */
    private class VolumeArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, View.OnCreateContextMenuListener {

        public static final int HEADER_VIEW_TYPE = 1;
        public static final int ITEM_VIEW_TYPE = 2;

        private LayoutInflater inflater;
        /**
         * Taken from the parent in onCreateViewHolder and used by onClick and onCreateContextMenu
         * to turn a row view into its adapter position.
         */
        private RecyclerView recyclerView;
        /**
         * Set when a context menu is built and read later by the fragment's onContextItemSelected
         * to find which volume the menu belongs to.
         */
        private int contextItemPosition;
        /**
         * True only while onBindViewHolder runs, so onCheckedChanged can ignore the change fired
         * by HeaderViewHolder.bind.
         */
        private boolean isBinding;

        public VolumeArrayAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Stable ids let RecyclerView keep row views across notifyDataSetChanged; getItemId
            // supplies them.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The parent passed here is the RecyclerView itself, so the cast holds.
            recyclerView = (RecyclerView)parent;
            RecyclerView.ViewHolder holder;

            if (viewType == HEADER_VIEW_TYPE) {

                View itemView = inflater.inflate(R.layout.activity_volumes_list_header_item, recyclerView, false);

                holder = new HeaderViewHolder(itemView);
                ((HeaderViewHolder)holder).segmentedControlFilter.setOnCheckedChangeListener(this);

            } else {

                View itemView = inflater.inflate(R.layout.activity_volumes_list_swipe_item, recyclerView, false);

                holder = new VolumeViewHolder(itemView);

                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);
                // Long press is disabled; the context menu is reached through the swipe menu's
                // more button instead.
                itemView.setLongClickable(false);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            isBinding = true;

            if (position < getHeadersCount()) {

                int numHiddenAlternative = 0;
                int numShownAlternative = 0;

                // Header counts are derived from list sizes when one side is filtered. Example: 10
                // volumes with the hidden filter showing 3 gives 3 hidden and 7 shown; the All
                // filter has to count hidden flags one by one.
                if (dataFilter == R.id.filterHiddenButton) {
                    numHiddenAlternative = data.size();
                    numShownAlternative = dataAll.size() - data.size();
                } else if (dataFilter == R.id.filterUnhiddenButton) {
                    numHiddenAlternative = dataAll.size() - data.size();
                    numShownAlternative = data.size();
                } else {
                    for (GenVolumesManager.Volume volume : dataAll) {
                        if (volume.getIsHidden()) {
                            numHiddenAlternative++;
                        }
                    }
                    numShownAlternative = dataAll.size() - numHiddenAlternative;
                }

                HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
                headerHolder.bind(numHiddenAlternative, numShownAlternative);

            } else {

                // Subtracts the single header row, so adapter position 1 binds data index 0.
                GenVolumesManager.Volume volume = data.get(position - getHeadersCount());
                VolumeViewHolder itemHolder = (VolumeViewHolder)holder;
                itemHolder.bind(volume);
            }

            isBinding = false;
        }

        @Override
        public int getItemCount() {
            return data.size() + getHeadersCount();
        }

        public int getHeadersCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < getHeadersCount() ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
        }

        @Override
        public long getItemId(int position) {
            // The header uses id 0 and each volume the hash of its id string, so a volume keeps
            // its id when the list is rebuilt or refiltered.
            if (position < getHeadersCount()) {
                return 0;
            } else {
                GenVolumesManager.Volume volume = data.get(position - getHeadersCount());
                return volume.getVolumeId().hashCode();
            }
        }

        public int getContextItemPosition() {
            return contextItemPosition;
        }

        @Override
        public void onClick(View view) {
            Log.e("Volume list fragment onItemClick");
            // Taps on the header are ignored; only row views get this listener.
            int pos = recyclerView.getChildAdapterPosition(view);
            if (pos < getHeadersCount()) return;

            GenVolumesManager.Volume volume = data.get(pos - getHeadersCount());

            // In standalone mode a volume that is still being parsed cannot be opened.
            if (GenericApplication.getIsStandalone() && GenLocalVolumesManager.getSharedManager().isVolumeParsing(volume.getVolumeId())) {
                return;
            }

            GenVolumesManager.getSharedManager().setCurrentVolumeId(volume.getVolumeId());

            // Keeps the old id so both the previously and newly selected rows are redrawn.
            final String selectedCell = selectedVolumeId;
            selectedVolumeId = volume.getVolumeId();

            reloadVolumeCell(selectedCell);
            reloadVolumeCell(selectedVolumeId);

            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Stored even during binding, where the value equals the current one anyway.
            dataFilter = checkedId;
            if (!isBinding) {

                reloadVolumesDataSource();

                GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
                GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);

                int currentVolumePos = data.indexOf(currentVolume);
                int selectedVolumePos = data.indexOf(selectedVolume);
                // Repairs the selection after refiltering. Example: selected volume is hidden and
                // the unhidden filter is chosen; the current volume is used if it is in the new
                // list, otherwise the first row, and an empty list leaves no selection.
                if (data.size() == 0) {
                    selectedVolumeId = null;
                } else {
                    if (selectedVolumePos < 0) {
                        if (currentVolumePos < 0) {
                            selectedVolumeId = data.get(0).getVolumeId();
                        } else {
                            selectedVolumeId = currentVolume.getVolumeId();
                        }
                    }
                }

                if (checkState) {
                    listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
                }

                // Row membership changed entirely, so the whole adapter is refreshed rather than
                // single items.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            GenVolumesManager.Volume volume = null;

            // Remembers the position before inflating, because onContextItemSelected needs it
            // after the menu closes.
            contextItemPosition = recyclerView.getChildAdapterPosition(v);
            if (contextItemPosition >= getHeadersCount()) {
                volume = data.get(contextItemPosition - getHeadersCount());
            }

            if (volume != null) {
                getActivity().getMenuInflater().inflate(R.menu.volume_list_item_menu, menu);

                if (GenericApplication.getIsStandalone())
                {
                    menu.removeItem(R.id.menubutton_refresh);
                }

                // Restart is offered only for started volumes that are not hidden; refresh is
                // dropped in standalone mode.
                if (!volume.getIsStarted() || volume.getIsHidden()) {
                    menu.removeItem(R.id.menubutton_restart);
                }
            }
        }
    }

    /**
     * Runs on reachability changes; when the network is back and the view exists, it resumes
     * metadata fetching and syncs the header spinner with the store's download state.
     */
    private GenNotificationCenter.Observer onNetworkChanged = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {

            if (!GenNetworkManager.getSharedManager().isReachable()) {
                return;
            }
            if (getView() == null) {
                return;
            }
            // While scrolling, fetching is left to VolumeScrollListener, which calls it once the
            // list is idle.
            if (!isScrolling) {
                updateVisibleVolumeCellsMetadata();
            }

            ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.refreshSpinner);
            if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles begin, success and failure of a product metadata download: redraws that volume's
     * row, syncs the header spinner and, after an end event, starts the next download.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {

            if (getView() == null) {
                return;
            }

            // The notification's productId is used directly as a volume id for lookups.
            final String volumeId = (String)notification.getUserInfo().get("productId");

            reloadVolumeCell(volumeId);

            ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.refreshSpinner);
            if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // The next request is started only after a download ends, when not scrolling and when
            // this volume is not already downloading again, so requests chain instead of piling
            // up.
            if (notification.getName().equals("systemProductUpdateBegin") ||
                    isScrolling || isVolumeCellMetadataUpdating(volumeId)) {
                return;
            }

            // Visible rows with missing metadata take priority; otherwise the round-robin walk
            // continues after the volume that just finished.
            if (needUpdateVisibleVolumeCellsMetadata()) {
                updateVisibleVolumeCellsMetadata();
            } else {
                updateNextVolumeCellMetadata(volumeId);
            }
        }
    };

    /**
     * Handles the end of a local volume parse in standalone mode by redrawing that volume's row.
     */
    private GenNotificationCenter.Observer onLocalVolumeUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {

            if (getView() == null) {
                return;
            }

            final String volumeId = (String)notification.getUserInfo().get("productId");

            if (GenericApplication.getCurrentActivity() != null) {
                // The reload is posted to the current activity's UI thread because RecyclerView
                // changes must run there; with no current activity, the update is dropped.
                GenericApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isScrolling) {
                            reloadVolumeCell(volumeId);
                        }
                    }
                });
            }
        }
    };

    private class VolumeScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Dragging and settling both count as scrolling; only the idle state clears the flag.
            isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            if (!isScrolling) {
                updateVisibleVolumeCellsMetadata();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /**
     * Swaps the row content background while its swipe menu opens or closes: plain white while the
     * menu is open or opening, the normal list item drawable once it is closed.
     */
    private class VolumeSwipeListener implements SwipeMenuRecyclerView.OnSwipeListener {

        @Override
        public void onSwipeStart(int pos) {

            // The header row has no swipe menu and no volume.
            if (pos < volumesAdapter.getHeadersCount()) return;

            GenVolumesManager.Volume volume = data.get(pos - volumesAdapter.getHeadersCount());
            final String volId = volume.getVolumeId();

            // The holder's itemView is the SwipeMenuLayout root, whose isOpen state tells the
            // swipe direction.
            SwipeMenuLayout viewHolder = (SwipeMenuLayout)recyclerView.findViewHolderForAdapterPosition(pos).itemView;

            // A row that is closed when the swipe starts is being opened, so it turns white; an
            // open row is closing and gets its normal background back.
            boolean leftSwiping = !viewHolder.isOpen();

            if (!leftSwiping) {
                viewHolder.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            } else {
                viewHolder.getContentView().setBackgroundColor(Color.WHITE);
            }
        }

        @Override
        public void onSwipeEnd(int pos) {

            if (pos < volumesAdapter.getHeadersCount()) return;

            GenVolumesManager.Volume volume = data.get(pos - volumesAdapter.getHeadersCount());
            final String volId = volume.getVolumeId();

            SwipeMenuLayout viewHolder = (SwipeMenuLayout)recyclerView.findViewHolderForAdapterPosition(pos).itemView;

            // At the end the open state is final: open keeps white, closed restores the list item
            // drawable.
            boolean leftSwiping = viewHolder.isOpen();

            if (leftSwiping) {
                viewHolder.getContentView().setBackgroundColor(Color.WHITE);
            } else {
                viewHolder.getContentView().setBackgroundResource(R.drawable.volume_listitem_background);
            }
        }
    };

    /**
     * Rebuilds data from dataAll for the current filter. The hidden and unhidden filters keep
     * dataAll's order, and the header's counts and top header are refreshed afterwards.
     */
    private void reloadVolumesDataSource() {

        data = new ArrayList<>();

        if (dataFilter == R.id.filterHiddenButton) {
            for (GenVolumesManager.Volume volume : dataAll) {
                if (volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        } else if (dataFilter == R.id.filterUnhiddenButton) {
            for (GenVolumesManager.Volume volume : dataAll) {
                if (!volume.getIsHidden()) {
                    data.add(volume);
                }
            }
        } else {
            // All shares the dataAll list instead of copying it.
            data = dataAll;
        }
        if (volumesAdapter != null) {
            // Position 0 is the header, refreshed so its filter counts match the new list.
            volumesAdapter.notifyItemChanged(0);
        }
        reloadVolumesHeader();
    }

    /**
     * Rereads the family's volumes, refilters, redraws every row, then requests missing metadata
     * unless a scroll is in progress.
     */
    public void reloadVolumesTable() {
        dataAll = GenVolumesManager.getSharedManager().getFamily().getVolumes();
        reloadVolumesDataSource();
        volumesAdapter.notifyDataSetChanged();

        if (!isScrolling) {
            updateVisibleVolumeCellsMetadata();
        }
    }

    /**
     * Redraws one volume's row if it is in the filtered list. Example: a volume not in data gives
     * index -1, so pos is 0, which fails the check and leaves the header alone; a null or unknown
     * id behaves the same when the lookup finds nothing.
     */
    public void reloadVolumeCell(String volumeId) {

        if (getView() == null) {
            return;
        }

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);

        final int index = data.indexOf(volume);
        int pos = index + volumesAdapter.getHeadersCount();

        if (pos >= volumesAdapter.getHeadersCount()) {
            volumesAdapter.notifyItemChanged(pos);
        }
    }

    public void reloadVolumesHeader() {
        View view = getView();
        if (view != null) {
            reloadVolumesHeader(view);
        }
    }

    /**
     * Updates the top header: volume counter, more-volumes badge, download spinner and sort icon.
     * Standalone mode returns early because onCreateView hid these views.
     */
    private void reloadVolumesHeader(View view) {

        if (view == null) {
            return;
        }

        if (GenericApplication.getIsStandalone()) {
            return;
        }

        TextView counterLabel = (TextView)view.findViewById(R.id.counterLabel);
        // Chooses the singular label only when the family has exactly one volume.
        counterLabel.setText(String.format("%d %s", dataAll.size(), dataAll.size() == 1 ? getString(R.string.GenLibraryHeaderLabel1Volume) : getString(R.string.GenLibraryHeaderLabelXVolumes)));

        TextView refreshBadge = (TextView)view.findViewById(R.id.refreshBadge);
        int len = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        // A zero count hides the badge rather than showing 0.
        if (len == 0) {
            refreshBadge.setVisibility(View.INVISIBLE);
        } else {
            refreshBadge.setVisibility(View.VISIBLE);
            refreshBadge.setText(Integer.toString(len));
        }

        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.refreshSpinner);
        if (GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        String sortKey = GenVolumesManager.getSharedManager().getFamily().getSortKey();
        // A leading minus means descending. Example: "-name" strips to "name" with descending
        // order, so the Z to A icon is shown; unknown keys leave the current icon in place.
        boolean sortAscending = !sortKey.startsWith("-");
        if (!sortAscending && sortKey.length() > 0) {
            sortKey = sortKey.substring(1);
        }
        Bitmap sortImage = null;
        if (sortKey.equals("index")) {
            sortImage = sortAscending ? BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_oldest) : BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_newest);
        } else if (sortKey.equals("isPurchased")) {
            sortImage = sortAscending ? BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_buy) : BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_mine);
        } else if (sortKey.equals("name")) {
            sortImage = sortAscending ? BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_az) : BitmapFactory.decodeResource(getResources(), R.drawable.sorticon_za);
        }
        if (sortImage != null) {
            ImageButton sortButton = (ImageButton)view.findViewById(R.id.sortButton);
            sortButton.setImageBitmap(sortImage);
        }
    }

    /**
     * Called once a volume is hidden. Under the unhidden filter the selected volume leaves the
     * list, so the selection moves on; otherwise, with checkState, the selected volume is reopened
     * to show its new state.
     */
    public void hideVolume(String volumeId) {

        if (dataFilter == R.id.filterUnhiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        } else if (checkState) {
            if (volumeId.equals(selectedVolumeId)) {
                listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
            }
        }

        reloadVolumesTable();
        reloadVolumesDataSource();
    }

    /**
     * Mirror of hideVolume for unhiding: the hidden filter loses the volume, so the selection
     * moves on; otherwise it is reported with the Info action.
     */
    public void unhideVolume(String volumeId) {

        if (dataFilter == R.id.filterHiddenButton) {
            if (volumeId.equals(selectedVolumeId)) {
                advanceSelectedVolume();
            }
        } else if (checkState) {
            if (volumeId.equals(selectedVolumeId)) {
                listener.onVolumeSelected(volumeId, GenVolumeSelectAction.Info);
            }
        }

        reloadVolumesTable();
    }

    /**
     * Moves the selection to the next row, or to the previous one from the last row. Examples with
     * rows A, B, C: A goes to B, C goes to B; a single row A gives -1 and clears the selection; an
     * id not in data gives index -1 and moves to the first row.
     */
    private void advanceSelectedVolume() {
        if (selectedVolumeId != null) {

            GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);

            int selectedVolumePos = data.indexOf(selectedVolume);
            if (selectedVolumePos == data.size() - 1) {
                selectedVolumePos = data.size() - 2;
            } else {
                selectedVolumePos ++;
            }

            selectedVolumeId = selectedVolumePos < 0 ? null : data.get(selectedVolumePos).getVolumeId();
        }
        // The listener hears Open even when the selection became null.
        if (checkState) {
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Clears the selection; the old row is redrawn and the listener told of the null selection
     * only when checkState is set.
     */
    public void removeSelectedVolume() {

        final String selectedCell = selectedVolumeId;
        selectedVolumeId = null;
        if (checkState) {
            reloadVolumeCell(selectedCell);
            listener.onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
        }
    }

    /**
     * Sets the selection without reloading. Unless All is shown, the filter switches to the side
     * containing the volume; the caller must redraw or reload afterwards.
     */
    public void setSelectedVolume(String volumeId) {

        selectedVolumeId = volumeId;

        GenVolumesManager.Volume selectedVolume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(selectedVolumeId);
        if (dataFilter != R.id.filterAllButton) {
            if (selectedVolume.getIsHidden()) {
                dataFilter = R.id.filterHiddenButton;
            } else {
                dataFilter = R.id.filterUnhiddenButton;
            }
        }
    }

    public String getSelectedVolumeId() {
        return selectedVolumeId;
    }

    /**
     * Reports whether a row still lacks data that can be fetched. Standalone volumes count as
     * missing only while parsing; otherwise a thumbnail, puzzle info or volume content is missing
     * when it is absent and a URL for it exists.
     */
    private boolean isVolumeCellMetadataMissing(String volumeId) {

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null) {
            return false;
        }

        if (GenericApplication.getIsStandalone()) {
            return GenLocalVolumesManager.getSharedManager().isVolumeParsing(volumeId);
        }

        boolean needSmallThumbnail = (!volume.hasSmallThumbnail() && !TextUtils.isEmpty(volume.getSmallUrl()));

        boolean needLargeThumbnail = !volume.hasLargeThumbnail() && !TextUtils.isEmpty(volume.getLargeUrl());
        boolean needInfo = TextUtils.isEmpty(volume.getPuzzlesInfo()) && !TextUtils.isEmpty(volume.getInfoUrl());

        // Volume content counts as out of date when its date is earlier than the catalog date and
        // a volume URL is available.
        boolean needVolume = volume.getDate().before(volume.getCatalogDate());
        needVolume = needVolume && !TextUtils.isEmpty(volume.getVolumeUrl());

        return needSmallThumbnail || needLargeThumbnail || needInfo || needVolume;
    }

    /**
     * Standalone mode reports local parsing; otherwise it asks the in-app purchase manager whether
     * this volume's metadata is downloading.
     */
    private boolean isVolumeCellMetadataUpdating(String volumeId) {

        if (GenericApplication.getIsStandalone()) {
            return GenLocalVolumesManager.getSharedManager().isVolumeParsing(volumeId);
        }
        return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volumeId);
    }

    /**
     * True when a visible row needs metadata that is not already being fetched;
     * onVolumeMetadataUpdate uses it to decide between the visible rows and the round-robin walk.
     */
    private boolean needUpdateVisibleVolumeCellsMetadata() {

        if (getView() == null) {
            return false;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // Converts adapter positions to data indices and clamps them. Example: header visible and
        // last visible position 8 with 5 volumes gives range 0 to 4; an empty layout reports -1
        // for both, leaving an empty range.
        firstVisible = Math.max(firstVisible - volumesAdapter.getHeadersCount(), 0);

        int lastVisible = layoutManager.findLastVisibleItemPosition();
        lastVisible = Math.min(lastVisible - volumesAdapter.getHeadersCount(), data.size() - 1);

        for (int i = firstVisible; i <= lastVisible; i++) {
            GenVolumesManager.Volume volume = data.get(i);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts one metadata download through the in-app purchase manager; standalone mode and
     * unknown ids request nothing.
     */
    private void updateVolumeCellMetadata(String volumeId) {

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null) {
            return;
        }

        // Offline state only blocks requests while the network manager is monitoring; without
        // monitoring a request is attempted anyway.
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            return;
        }

        if (!GenericApplication.getIsStandalone()) {
            GenInAppPurchaseManager.getSharedManager().downloadProductMetadata(volumeId);
        }
    }

    /**
     * Starts at most one download: the first volume after the given one in dataAll that is missing
     * metadata and not already downloading.
     */
    private void updateNextVolumeCellMetadata(String volumeId) {

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume == null) {
            return;
        }

        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            return;
        }

        final int index = dataAll.indexOf(volume);

        for (int i = 1; i < dataAll.size(); i++) {

            // Walks the family circularly starting after the given volume and skipping it.
            // Example: 5 volumes and index 3 visit indices 4, 0, 1 and 2.
            int j = (i + index) % dataAll.size();
            volume = dataAll.get(j);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                updateVolumeCellMetadata(volume.getVolumeId());
                break;
            }
        }
    }

    /**
     * Requests metadata for each visible row that needs it; when none do, it starts the
     * round-robin walk from the family's first volume so off-screen volumes still get filled.
     */
    private void updateVisibleVolumeCellsMetadata() {

        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            return;
        }
        if (getView() == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        firstVisible = Math.max(firstVisible - volumesAdapter.getHeadersCount(), 0);

        int lastVisible = layoutManager.findLastVisibleItemPosition();
        lastVisible = Math.min(lastVisible - volumesAdapter.getHeadersCount(), data.size() - 1);

        // Stays true only if no visible row started a download.
        boolean skipAll = true;
        for (int i = firstVisible; i <= lastVisible; i++) {
            GenVolumesManager.Volume volume = data.get(i);
            if (isVolumeCellMetadataMissing(volume.getVolumeId()) && !isVolumeCellMetadataUpdating(volume.getVolumeId())) {
                updateVolumeCellMetadata(volume.getVolumeId());
                skipAll = false;
            }
        }
        if (skipAll && dataAll.size() > 0) {
            updateNextVolumeCellMetadata(dataAll.get(0).getVolumeId());
        }
    }

    /**
     * Uses the position saved by the adapter when the menu was created, so the action applies to
     * the row whose menu was opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int contextItemPosition = volumesAdapter.getContextItemPosition();
        final GenVolumesManager.Volume volume = data.get(contextItemPosition - volumesAdapter.getHeadersCount());
        int itemId = item.getItemId();

        // Restart returns at once; refresh falls through to the common return, so every menu item
        // counts as handled.
        if (itemId == R.id.menubutton_restart) {
            restartVolumeAction(volume.getVolumeId());
            return true;
        }

        if (itemId == R.id.menubutton_refresh) {
            refreshVolumeAction(volume.getVolumeId());
        }

        return true;
    }

    /**
     * Hiding is delegated to the host through the Hide action; the host is expected to call back
     * into hideVolume.
     */
    void hideVolumeAction(final String volId) {
        listener.onVolumeSelected(volId, GenVolumeSelectAction.Hide);
    }

    void unhideVolumeAction(final String volId) {
        listener.onVolumeSelected(volId, GenVolumeSelectAction.Unhide);
    }

    /**
     * Asks for confirmation first; only the Restart button reports the Reset action, and Cancel
     * does nothing.
     */
    void restartVolumeAction(final String volId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons close the dialog.
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRestartAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRestart, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onVolumeSelected(volId, GenVolumeSelectAction.Reset);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void refreshVolumeAction(final String volId) {

        // Refresh is only reachable with a store, since the menu item is removed in standalone
        // mode.
        if (GenericApplication.getIsStandalone()) {
            throw new AssertionError("invalid call of GenVolumesListFragment::refreshVolumeAction");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.GenWarningAlertTitle)
                .setMessage(R.string.GenVolumeInfoRefreshAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleRefresh, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onVolumeSelected(volId, GenVolumeSelectAction.Syncronize);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reserves the divider's height below every child and draws the divider in that gap, across
     * the list's width inside its padding.
     */
    private class VolumeDividerDecoration extends RecyclerView.ItemDecoration {

        /**
         * Theme attribute read by the default constructor to find the platform list divider.
         */
        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;

        /**
         * Default divider will be used
         */
        public VolumeDividerDecoration(Context context) {
            // The typed array is recycled right after use, as TypedArray requires.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        /**
         * Custom divider will be used
         */
        public VolumeDividerDecoration(Context context, int resId) {

            Resources res = context.getResources();
            // Loads the given drawable resource with no theme.
            divider = ResourcesCompat.getDrawable(res, resId, null);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every child, the header included, gets the gap, so a divider is drawn below each
            // row.
            outRect.bottom = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                // Starts at the child's bottom margin edge so the divider fills exactly the offset
                // added in getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
