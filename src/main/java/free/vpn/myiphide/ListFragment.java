/*
 * Holds one page of IPListActivity's server lists. It inflates the list and progress views and
 * keeps them in package fields so the activity can reach them. Once the view exists, it asks the
 * activity to set up the list for its page number.
 */
package free.vpn.myiphide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/** One page of IPListActivity: page 0 free, 1 premium, 2 favourite servers. */
public class ListFragment extends Fragment {
  private static final String ARG_PAGE = "page";

  ListView ipListView;
  View mProgressView;

  /**
   * The page travels in the arguments bundle, which the system restores when it recreates the
   * fragment, so the page number survives that.
   */
  static ListFragment newInstance(int page) {
    ListFragment fragment = new ListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PAGE, page);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the pager adds the view to the container itself.
    View view = inflater.inflate(R.layout.fragment_list, container, false);
    ipListView = view.findViewById(R.id.ip_list_view);
    mProgressView = view.findViewById(R.id.list_progress);
    return view;
  }

  /** The activity binds its adapters to the list once the view exists. */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The cast on the next line means this fragment works only inside IPListActivity. In any other
    // activity it throws ClassCastException.
    super.onViewCreated(view, savedInstanceState);
    ((IPListActivity) requireActivity()).setupListView(requireArguments().getInt(ARG_PAGE));
  }
}
