package androidx.databinding;

/**
 * The app's data binding mapper that DataBindingUtil loads: joins the mappers of the modules that
 * have binding layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new fi.selbenix.booklibraryui.DataBinderMapperImpl());
        addMapper(new fi.selbenix.maggio.library.standalone.DataBinderMapperImpl());
    }
}
