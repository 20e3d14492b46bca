package androidx.databinding;

import android.view.View;

/**
 * The app-level mapper that DataBindingUtil loads by this name; it hands every request to the
 * app module's mapper.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private final DataBinderMapper appMapper = new com.obvevik.changeapp.DataBinderMapperImpl();

  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    return appMapper.getDataBinder(bindingComponent, view, layoutId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return appMapper.getDataBinder(bindingComponent, views, layoutId);
  }

  @Override
  public int getLayoutId(String tag) {
    return appMapper.getLayoutId(tag);
  }

  @Override
  public String convertBrIdToString(int id) {
    return appMapper.convertBrIdToString(id);
  }
}
